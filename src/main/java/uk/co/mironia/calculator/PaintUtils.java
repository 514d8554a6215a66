/*
 * Builds anti-aliased Paint objects for stroking or filling, brightens or darkens a colour, and
 * traces a rounded rectangle into a Path the caller supplies. Every call creates a new Paint, so
 * callers own the result.
 */
package uk.co.mironia.calculator;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

public class PaintUtils
{
	public static Paint createStrokePaint(int color, float strokeWidth)
	{
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(strokeWidth);
		paint.setAntiAlias(true);
		return paint;
	}

	public static Paint createFillPaint(int color)
	{
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(color);
		paint.setAntiAlias(true);
		return paint;
	}

	/**
	 * Adds the same amount to each channel and clamps it to 0..255; Color.rgb drops the original
	 * alpha, giving an opaque colour. Example: red 64, green 200, blue 240 with adjust 30 gives
	 * 94, 230, 255.
	 */
	public static int adjustColor(int color, int adjust)
	{
		int r = Color.red(color);
		int g = Color.green(color);
		int b = Color.blue(color);
		r = Math.max(0, Math.min(255, r + adjust));
		g = Math.max(0, Math.min(255, g + adjust));
		b = Math.max(0, Math.min(255, b + adjust));
		return Color.rgb(r, g, b);
	}

	/**
	 * arcRf is a 2r-wide square that starts at the top-right corner, then moves down by h, left by
	 * w and up by h. Each arcTo draws a straight line to its arc, so the four edges come for free.
	 * The path is reset first, so its old contents are lost.
	 */
	public static void buildRoundedRectPath(RectF rf, float cornerRadius, Path path)
	{
		// top right corner
		RectF arcRf = new RectF(-cornerRadius, 0, cornerRadius, cornerRadius * 2);
		float w = rf.width() - 2 * cornerRadius;
		float h = rf.height() - 2 * cornerRadius;

		arcRf.offset(rf.right - cornerRadius, rf.top);
		path.reset();
		path.moveTo(rf.left + cornerRadius, rf.top);
		path.arcTo(arcRf, 270, 90);
		arcRf.offset(0, h);
		path.arcTo(arcRf, 0, 90);
		arcRf.offset(-w, 0);
		path.arcTo(arcRf, 90, 90);
		arcRf.offset(0, -h);
		path.arcTo(arcRf, 180, 90);
		path.close();
	}
}
