/*
 * Draws calculator key faces onto an Android Canvas in a local coordinate space centred on the
 * key, so every glyph offset below is relative to the key's centre and independent of pixel size.
 * drawKey and drawLabel each save the canvas, translate and scale it, reset colour and typeface on
 * the shared paints, draw, then restore. The private helpers build shapes in one reused Path and
 * draw text with one shared text paint. Because every draw mutates these instance fields,
 * concurrent draws on one instance would interfere. The decimal separator setting changes only how
 * the point key is drawn.
 */
package uk.co.mironia.calculator;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.calc.Separator;

public class KeyRenderer {

	/**
	 * Shared by all instances; the sans face is the default for labels and the serif italic face
	 * is switched in for variable letters such as x, y, n and e.
	 */
	private static final Typeface sansTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
	private static final Typeface serifTypeface = Typeface.create(Typeface.SERIF, Typeface.ITALIC);
	
	/**
	 * Used by every text helper, each of which overwrites its text size and horizontal scale
	 * before drawing, so those two settings never carry over between calls.
	 */
	private final Paint textPaint = new Paint();
	/**
	 * Used for both stroked lines and filled shapes; each shape helper sets its style before
	 * drawing, because the previous helper may have left it as FILL or STROKE.
	 */
	private final Paint strokePaint = new Paint();
	/**
	 * Reused for every polyline and polygon and reset at the start of each, so only one shape is
	 * held at a time.
	 */
	private final Path path = new Path();
	
	/**
	 * Defaults to DOT; any value other than COMMA, including null, draws the point key as a
	 * square.
	 */
	private Separator decimalSeparator = Separator.DOT;
	
	public KeyRenderer() {
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
		// Centre alignment makes the x passed to drawText the horizontal centre of the text, which
		// is what lets text offsets be given relative to the key centre.
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(sansTypeface);
		textPaint.setStyle(Paint.Style.FILL);
		
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(16f);
	}
	
	public void setDecimalSeparator(final Separator decimalSeparator) {
		this.decimalSeparator = decimalSeparator;
	}

	public Separator getDecimalSeparator() {
		return decimalSeparator;
	}

	/**
	 * x and y are the key centre in canvas pixels and scale converts local units to pixels; for
	 * example a digit uses nominal size 116, set as 116 × 1.3888888 ≈ 161 units, which at scale
	 * 0.5 gives about 80 pixel text.
	 */
	public void drawKey(final Key key, final Canvas canvas, final int color, final float x, final float y, final float scale) {
		canvas.save();
		canvas.translate(x, y);
		canvas.scale(scale, scale);
		// Colour, typeface and stroke width are reset on every call because many cases below
		// change the typeface or stroke width; without this a serif face set by POW would carry
		// into the next digit drawn.
		textPaint.setColor(color);
		textPaint.setTypeface(sansTypeface);
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(16f);
		
		switch (key) {
		
		case KPA:
			drawScaledText(canvas, "A", 0f, 0f, 116f);
			break;
		case KPB:
			drawScaledText(canvas, "B", 0f, 0f, 116f);
			break;
		case KPC:
			drawScaledText(canvas, "C", 0f, 0f, 116f);
			break;
		case KPD:
			drawScaledText(canvas, "D", 0f, 0f, 116f);
			break;
		case KPE:
			drawScaledText(canvas, "E", 0f, 0f, 116f);
			break;
		case KPF:
			drawScaledText(canvas, "F", 0f, 0f, 116f);
			break;
		case KP0:
			drawScaledText(canvas, "0", 0f, 0f, 116f);
			break;
		case KP1:
			drawScaledText(canvas, "1", 0f, 0f, 116f);
			break;
		case KP2:
			drawScaledText(canvas, "2", 0f, 0f, 116f);
			break;
		case KP3:
			drawScaledText(canvas, "3", 0f, 0f, 116f);
			break;
		case KP4:
			drawScaledText(canvas, "4", 0f, 0f, 116f);
			break;
		case KP5:
			drawScaledText(canvas, "5", 0f, 0f, 116f);
			break;
		case KP6:
			drawScaledText(canvas, "6", 0f, 0f, 116f);
			break;
		case KP7:
			drawScaledText(canvas, "7", 0f, 0f, 116f);
			break;
		case KP8:
			drawScaledText(canvas, "8", 0f, 0f, 116f);
			break;
		case KP9:
			drawScaledText(canvas, "9", 0f, 0f, 116f);
			break;
		case PNT:
			// A comma is drawn as text, shifted up by 36 units so it sits near the centre rather
			// than on the baseline; a dot is a filled 24-unit square at the centre.
			if (decimalSeparator == Separator.COMMA) {
				drawScaledText(canvas, ",", 2f, -36f, 116f);
			} else {
				drawSquare(canvas, 0f, 0f, 24f);
			}
			break;

		case ADD:
			drawPolyline(canvas, -58f, 0f, 58f, 0f);
			drawPolyline(canvas, 0f, -58f, 0f, 58f);
			break;
		case SUB:
			drawPolyline(canvas, -58f, 0f, 58f, 0f);
			break;
		case MUL:
			drawPolyline(canvas, -48f, -48f, 48f, 48f);
			drawPolyline(canvas, -48f, 48f, 48f, -48f);
			break;
		case DIV:
			drawPolyline(canvas, -64f, 0f, 64f, 0f);
			// The division sign's two dots sit 48 units above and below the 128-unit bar.
			drawSquare(canvas, 0f, -48f, 24f);
			drawSquare(canvas, 0f, 48f, 24f);
			break;
		case SGN:
			// A small plus at the upper left, a diagonal slash, and a minus at the lower right.
			drawPolyline(canvas, -68f, -25f, 2f, -25f);
			drawPolyline(canvas, -33f, -60f, -33f, 10f);
			drawPolyline(canvas, -48f, 56f, 48f, -40f);
			drawPolyline(canvas, 4f, 46f, 64f, 46f);
			break;
		case MOD:
			drawTextWithScaleX(canvas, "MOD", 0f, 0f, 92f, 0.8f);
			break;
		case POW:
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "y", -18f, -10f, 92f);
			drawScaledText(canvas, "x", 40f, -30f, 60f);
			break;
		// The superscript digit is drawn before the typeface switch so that it stays sans while
		// the following x is serif; swapping the order would make the digit italic.
		case SQR:
			drawScaledText(canvas, "2", 48f, -16f, 60f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "x", -22f, 0f, 104f);
			break;
		case CUBE:
			drawScaledText(canvas, "3", 48f, -16f, 60f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "x", -22f, 0f, 104f);
			break;
		case SQRT:
			strokePaint.setStrokeWidth(12f);
			// The radical sign is a single five-point polyline: a short tick, the down stroke, the
			// up stroke and the top bar, drawn at the thinner width of 12.
			drawPolyline(canvas, -80f, 6f, -64f, 0f, -40f, 45f, -8f, -45f, 80f, -45f);
			break;
		case CBRT:
			strokePaint.setStrokeWidth(12f);
			drawPolyline(canvas, -60f, 6f, -44f, 0f, -20f, 45f, 12f, -45f, 100f, -45f);
			drawScaledText(canvas, "3", -84f, -16f, 60f);
			break;
		case ROOT:
			strokePaint.setStrokeWidth(12f);
			drawPolyline(canvas, -55f, 6f, -44f, 0f, -20f, 45f, 12f, -45f, 100f, -45f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "x", -80f, -20f, 72f);
			drawScaledText(canvas, "y", 45f, -4f, 72f);
			break;
		case SIN:
			drawScaledText(canvas, "sin", 0f, 0f, 92f);
			break;
		case COS:
			drawScaledText(canvas, "cos", 0f, 0f, 92f);
			break;
		case TAN:
			drawScaledText(canvas, "tan", 0f, 0f, 92f);
			break;
		case ASIN:
			// The base name shifts left by 20 units to leave room for the smaller raised "-1" on
			// its right.
			drawScaledText(canvas, "sin", -20f, 0f, 92f);
			drawScaledText(canvas, "-1", 102f, -22f, 60f);
			break;
		case ACOS:
			drawScaledText(canvas, "cos", -20f, 0f, 92f);
			drawScaledText(canvas, "-1", 114f, -22f, 60f);
			break;
		case ATAN:
			drawScaledText(canvas, "tan", -20f, 0f, 92f);
			drawScaledText(canvas, "-1", 112f, -22f, 60f);
			break;
		case HYP:
			drawScaledText(canvas, "hyp", 0f, 0f, 92f);
			break;
		case AHYP:
			drawScaledText(canvas, "hyp", -26f, 0f, 92f);
			drawScaledText(canvas, "-1", 118f, -22f, 60f);
			break;
		case LN:
			drawScaledText(canvas, "ln", 0f, 0f, 92f);
			break;
		case LOG:
			drawScaledText(canvas, "log", 0f, 0f, 92f);
			break;
		case EX:
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "e", -26f, 0f, 100f);
			drawScaledText(canvas, "x", 46f, -22f, 80f);
			break;
		case TENX:
			drawScaledText(canvas, "10", -40f, 0f, 92f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "x", 68f, -22f, 80f);
			break;
		case DMS:
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "°", -80f, 30f, 116f);
			drawScaledText(canvas, "'", -10f, 30f, 116f);
			drawScaledText(canvas, "\"", 60f, 30f, 116f);
			break;
		case FRN:
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "a", -68f, 6f, 92f);
			drawScaledText(canvas, "b", 6f, -20f, 64f);
			drawScaledText(canvas, "c", 80f, 16f, 64f);
			strokePaint.setStrokeWidth(12f);
			drawPolyline(canvas, 6f, 50f, 86f, -44f);
			break;
		case FACT:
			drawScaledText(canvas, "!", 40f, 0f, 92f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "n", -16f, 0f, 92f);
			break;
		case NCR:
			drawScaledText(canvas, "C", 0f, 0f, 92f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "n", -72f, 0f, 92f);
			drawScaledText(canvas, "r", 72f, 0f, 92f);
			break;
		case NPR:
			drawScaledText(canvas, "P", 0f, 0f, 92f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "n", -72f, 0f, 92f);
			drawScaledText(canvas, "r", 72f, 0f, 92f);
			break;
		case PI:
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "π", 0f, -8f, 110f);
			break;
		case E:
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "e", 0f, -8f, 110f);
			break;
		case MP:
			drawScaledText(canvas, "M", -30f, 0f, 92f);
			strokePaint.setStrokeWidth(12f);
			drawPolyline(canvas, 20f, 0f, 90f, 0f);
			drawPolyline(canvas, 55f, -35f, 55f, 35f);
			break;
		case MM:
			drawScaledText(canvas, "M", -30f, 0f, 92f);
			strokePaint.setStrokeWidth(12f);
			drawPolyline(canvas, 20f, 0f, 90f, 0f);
			break;
		case MENU:
			drawSquare(canvas, -80f, 0f, 40f);
			drawSquare(canvas, 0f, 0f, 40f);
			drawSquare(canvas, 80f, 0f, 40f);
			break;
		case VSTK:
			drawScaledText(canvas, "STACK", 0f, 0f, 72f);
			break;
		case OVER:
			drawScaledText(canvas, "1", -64f, 0f, 92f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "x", 58f, -2f, 92f);
			strokePaint.setStrokeWidth(12f);
			drawPolyline(canvas, -38f, 44f, 24f, -38f);
			break;
		case OBKT:
			drawScaledText(canvas, "(", -10f, -8f, 92f);
			break;
		case CBKT:
			drawScaledText(canvas, ")", 6f, -8f, 92f);
			break;
		case DEL:
			drawScaledText(canvas, "DEL", 0f, 0f, 92f);
			break;
		case BSP:
			strokePaint.setStrokeWidth(16f);
			// A filled bar from x = -20 to 55 forms the body and a filled triangle pointing left
			// to x = -55 forms the arrowhead; the two overlap between -20 and -10.
			drawPolygon(canvas, Paint.Style.FILL, -20f, 15f, 55f, 15f, 55f, -15f, -20f, -15f);
			drawPolygon(canvas, Paint.Style.FILL, -55f, 0f, -10f, -40f, -10f, 40f);
			break;
		case PC:
			drawScaledText(canvas, "%", -4f, 0f, 100f);
			break;
		case DPC:
			strokePaint.setStrokeWidth(12f);
			drawPolygon(canvas, Paint.Style.STROKE, -50f, -36f, -90f, 44f, -10f, 44f);
			drawScaledText(canvas, "%", 40f, 0f, 100f);
			break;
		case CLR:
			drawScaledText(canvas, "AC", 0f, 0f, 92f);
			break;
		case EQU:
			drawPolyline(canvas, -64f, -28f, 64f, -28f);
			drawPolyline(canvas, -64f, 28f, 64f, 28f);
			break;
		case DRG:
			drawScaledText(canvas, "DRG", 0f, 0f, 92f);
			break;
		case DRGC:
			drawScaledText(canvas, "DRG", -24f, 0f, 92f);
			// A filled triangle pointing right is placed after the shifted text.
			drawPolygon(canvas, Paint.Style.FILL, 106f, -34f, 106f, 34f, 140f, 0f);
			break;
		case SHIFT:
			drawTextWithScaleX(canvas, "SHIFT", 0f, 0f, 72f, 0.9f);
			break;
		case KB_BSP:
			strokePaint.setStrokeWidth(8f);
			drawPolyline(canvas, 50f, 0f, -50f, 0f);
			drawPolyline(canvas, -20f, -30f, -50f, 0f, -20f, 30f);
			break;
		case ENTER:
			drawScaledText(canvas, "ENTER", 0f, 0f, 72f);
			break;
		case KB_ENTER:
			strokePaint.setStrokeWidth(8f);
			drawPolyline(canvas, 50f, -20f, 50f, 15f, 45f, 20f, -50f, 20f);
			drawPolyline(canvas, -20f, -10f, -50f, 20f, -20f, 50f);
			break;
		case KB_SPACEBAR:
			strokePaint.setStrokeWidth(8f);
			drawPolyline(canvas, -50f, 30f, -50f, 50f, 50f, 50f, 50f, 30f);
			break;
		case DROP:
			// Fitting to 256 units squeezes the word horizontally only if it measures wider than
			// that at size 72.
			drawFittedText(canvas, "DROP", 0f, 0f, 256f, 72f);
			break;
		case SWAP12:
			drawFittedText(canvas, "SWAP", 0f, 0f, 256f, 72f);
			break;
		case SWAPXY:
			drawScaledText(canvas, "X", -80f, 0f, 92f);
			drawScaledText(canvas, "Y", 80f, 0f, 92f);
			strokePaint.setStrokeWidth(12f);
			drawPolyline(canvas, -30f, -10f, 30f, -10f, 4f, -36f);
			drawPolyline(canvas, 30f, 10f, -30f, 10f, -4f, 36f);
			break;
		case ROLL:
			drawScaledText(canvas, "R", -36f, 0f, 92f);
			strokePaint.setStrokeWidth(16f);
			drawPolyline(canvas, 40f, -40f, 40f, 20f);
			drawPolygon(canvas, Paint.Style.FILL, 15f, 10f, 40f, 46f, 65f, 10f);
			break;
		case TICK:
			strokePaint.setStrokeWidth(24f);
			drawPolyline(canvas, -60f, 0f, -20f, 50f, 50f, -60f);
			break;
		case CROSS:
			strokePaint.setStrokeWidth(24f);
			drawPolyline(canvas, -55f, -55f, 55f, 55f);
			drawPolyline(canvas, -55f, 55f, 55f, -55f);
			break;
		case LSTX:
			drawScaledText(canvas, "LAST", -35f, 0f, 72f);
			textPaint.setTypeface(serifTypeface);
			drawScaledText(canvas, "x", 115f, 0f, 72f);
			break;
		// These keys draw nothing, but still fall through to the restore below, so the
		// save/restore pair stays balanced.
		case SPAN:
		case NONE:
			// Nothing to draw.
			break;
		default:
			// Any key without its own case is labelled with its enum constant name, squeezed to
			// fit 256 units.
			drawFittedText(canvas, key.name(), 0f, 0f, 256f, 92f);
			break;
		}
		// Pairs with the save at the start, so the translate and scale never leak into the
		// caller's canvas.
		canvas.restore();
	}
	
	/**
	 * Uses the same centred, scaled space as drawKey but draws arbitrary text fitted to 256 units;
	 * the stroke paint is not touched.
	 */
	public void drawLabel(final String label, final Canvas canvas, final int color, final float x, final float y, final float scale) {
		canvas.save();
		canvas.translate(x, y);
		canvas.scale(scale, scale);
		textPaint.setColor(color);
		textPaint.setTypeface(sansTypeface);
		drawFittedText(canvas, label, 0f, 0f, 256f, 92f);
		canvas.restore();
	}

	/**
	 * The first point is given separately and the varargs hold further x, y pairs, so an odd count
	 * of values throws ArrayIndexOutOfBoundsException; for example (-58, 0, 58, 0) draws one
	 * horizontal segment.
	 */
	private void drawPolyline(final Canvas canvas, final float x, final float y, final float ... points) {
		path.reset();
		path.moveTo(x, y);
		for (int i = 0; i < points.length; i += 2) {
			path.lineTo(points[i], points[i + 1]);
		}
		// STROKE is set here because drawSquare or drawPolygon may have left the paint set to
		// FILL.
		strokePaint.setStyle(Paint.Style.STROKE);
		canvas.drawPath(path, strokePaint);
	}
	
	/**
	 * Width is the full side length, so a width of 24 spans 12 units either side of (x, y); it is
	 * always filled.
	 */
	private void drawSquare(final Canvas canvas, final float x, final float y, final float width) {
		final float halfWidth = width / 2f;
		strokePaint.setStyle(Paint.Style.FILL);
		canvas.drawRect(x - halfWidth, y - halfWidth, x + halfWidth, y + halfWidth, strokePaint);
	}
	
	/**
	 * Like drawPolyline, but close() joins the last point back to the first, and the caller
	 * chooses whether the outline is filled or stroked.
	 */
	private void drawPolygon(final Canvas canvas, final Paint.Style style, final float x, final float y, final float ... points) {
		path.reset();
		path.moveTo(x, y);
		for (int i = 0; i < points.length; i += 2) {
			path.lineTo(points[i], points[i + 1]);
		}
		path.close();
		strokePaint.setStyle(style);
		canvas.drawPath(path, strokePaint);
	}

	private void drawScaledText(final Canvas canvas, final String text, final float x, final float y, final float textSize) {
		// The scale is reset to 1 because drawTextWithScaleX or drawFittedText may have left it
		// narrowed.
		textPaint.setTextScaleX(1f);
		textPaint.setTextSize(1.3888888f * textSize);
		// The baseline is placed half the nominal size below y; for size 116 at y = 0 the baseline
		// is 58 units below the centre.
		canvas.drawText(text, x, textSize / 2f + y, textPaint);
	}

	/**
	 * widthRatio narrows the glyphs horizontally; for example 0.8 draws "MOD" at four fifths of
	 * its normal width.
	 */
	private void drawTextWithScaleX(final Canvas canvas, final String text, final float x, final float y, final float textSize, final float widthRatio) {
		textPaint.setTextScaleX(widthRatio);
		textPaint.setTextSize(1.3888888f * textSize);
		canvas.drawText(text, x, textSize / 2f + y, textPaint);
	}

	private void drawFittedText(final Canvas canvas, final String text, final float x, final float y, final float w, final float textSize) {
		textPaint.setTextScaleX(1f);
		textPaint.setTextSize(1.3888888f * textSize);
		// Measured after the scale was reset to 1, so this is the unsqueezed width.
		final float textWidth = textPaint.measureText(text);
		// Squeeze horizontally when the text is wider than the available width.
		if (textWidth > w) {
			// For example, text measuring 320 units against w = 256 gets scale 0.8, which makes
			// its drawn width exactly 256 while centre alignment keeps it centred.
			textPaint.setTextScaleX(w / textWidth);
		}
		canvas.drawText(text, x, textSize / 2f + y, textPaint);
	}

}
