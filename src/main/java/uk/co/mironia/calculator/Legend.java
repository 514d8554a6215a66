/*
 * Draws calculator key legends and free text onto a Canvas through one shared instance that owns
 * two Paint objects, a reusable Path and three fonts. drawKey and drawText move the canvas origin
 * to the given centre and scale it, so every shape and label here is laid out in fixed units
 * around (0, 0) and then grown to size. The canvas is restored afterwards. Key glyphs are text
 * placed by the label helpers, with a size derived from a nominal height, or lines and polygons
 * built on the shared Path. The decimal separator is the only outside setting read, and it picks
 * how the point key is drawn.
 */
package uk.co.mironia.calculator;

import numberformat.DecimalSeparator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;

import androidx.annotation.Keep;
import androidx.core.content.res.ResourcesCompat;

import uk.co.cylavik.calc.KeyId;
import util.CanvasHelper;

public class Legend {
	/**
	 * Created lazily by getInstance and then kept in this static field.
	 */
	private static Legend instance;

	/**
	 * Both paints and the path are shared by every draw call, so a colour, style, scale or width
	 * set for one glyph carries over to the next unless reset. drawKey resets colour, typeface and
	 * stroke width at its start.
	 */
	private final Paint textPaint = new Paint();
	private final Paint strokePaint = new Paint();
	private final Path path = new Path();

	public final Typeface defaultTypeface;
	public final Typeface scriptTypeface;
	public final Typeface iconTypeface;

	/**
	 * Strokes from (x0, y0) through each following x, y pair in xy, which must hold an even number
	 * of values or the loop reads past its end. The style is forced back to STROKE because
	 * drawPolygon may have left FILL.
	 */
	private void drawPolyline(Canvas canvas, float x0, float y0, float... xy) {
		path.reset();
		path.moveTo(x0, y0);
		for (int i = 0; i < xy.length; i += 2)
			path.lineTo(xy[i], xy[i + 1]);
		strokePaint.setStyle(Paint.Style.STROKE);
		CanvasHelper.drawPath(canvas, path, strokePaint);
	}

	/**
	 * Draws a square of side length centred on (x, y) by stroking a line of that length with a
	 * width equal to it, using the paint's default butt ends. For example, length 24 at (0, 0)
	 * covers -12 to +12 on both axes. The earlier stroke width is put back so later strokes are
	 * unaffected.
	 */
	private void drawHorizontalBar(Canvas canvas, float x, float y, float length) {
		float saveWidth = strokePaint.getStrokeWidth();
		strokePaint.setStrokeWidth(length);
		float halfLength = length / 2;
		drawPolyline(canvas, x - halfLength, y, x + halfLength, y);
		strokePaint.setStrokeWidth(saveWidth);
	}

	/**
	 * Works like drawPolyline but closes the path back to its start. With FILL the stroke width
	 * has no effect; with STROKE it sets the outline thickness.
	 */
	private void drawPolygon(Canvas canvas, Paint.Style style, float x0, float y0, float... xy) {
		path.reset();
		path.moveTo(x0, y0);
		for (int i = 0; i < xy.length; i += 2)
			path.lineTo(xy[i], xy[i + 1]);
		path.close();
		strokePaint.setStyle(style);
		CanvasHelper.drawPath(canvas, path, strokePaint);
	}

	/**
	 * Passes scale 1, which undoes any squeeze left on the shared paint by an earlier scaled or
	 * fitted label.
	 */
	private void drawLabel(Canvas canvas, String label, float cx, float by, float fromHeight) {
		drawScaledLabel(canvas, label, cx, by, fromHeight, 1);
	}

	/**
	 * Text size is 25/18 of fromHeight, and the baseline sits fromHeight/2 below by, with the text
	 * centred on cx by the paint's CENTER alignment. For fromHeight 116 at by 0 the size is about
	 * 161.1 and the baseline is at 58. The horizontal scale stays on the shared paint until the
	 * next label call sets it.
	 */
	private void drawScaledLabel(Canvas canvas, String label, float cx, float by, float fromHeight, float scale) {
		textPaint.setTextScaleX(scale);
		textPaint.setTextSize(LABEL_HEIGHT_MULTIPLIER * fromHeight);
		CanvasHelper.drawText(canvas, label, cx, by + fromHeight / 2, textPaint);
	}

	/**
	 * The widest a fitted label may be, in the same layout units as the key coordinates.
	 */
	private static final float LABEL_WIDTH = 256;
	/**
	 * Ratio of text size to the nominal label height used for placement.
	 */
	private static final float LABEL_HEIGHT_MULTIPLIER = 25f / 18;

	// Shrinks the text horizontally so that it fits within LABEL_WIDTH
	private void drawFittedLabel(Canvas canvas, String label, float fromHeight) {
		// Reset first so a squeeze left by an earlier label is not applied to this one.
		textPaint.setTextScaleX(1);
		textPaint.setTextSize(LABEL_HEIGHT_MULTIPLIER * fromHeight);
		float fromWidth = textPaint.measureText(label);
		// Only wide labels shrink. With fromHeight 92 the size is about 127.8, and text measuring
		// 320 units gets scale 256/320 = 0.8, while narrower text keeps scale 1. The label is
		// centred on x 0.
		if (fromWidth > LABEL_WIDTH)
			textPaint.setTextScaleX(LABEL_WIDTH / fromWidth);
		CanvasHelper.drawText(canvas, label, 0, fromHeight / 2, textPaint);
	}

	public static Legend getInstance(Context context) {
		// The context is used only to load the fonts on the first call; later calls ignore their
		// argument.
		if (instance == null)
			instance = new Legend(context.getApplicationContext());
		return instance;
	}

	/**
	 * Draws text in the default font at a fixed label height of 92 units, squeezed to at most 256
	 * units wide, then multiplied by scale around (cx, cy). The baseline therefore falls 46 times
	 * scale below cy.
	 */
	public void drawText(String text, Canvas canvas, int color, float cx, float cy, float scale) {
		canvas.save();
		canvas.translate(cx, cy);
		canvas.scale(scale, scale);
		textPaint.setColor(color);
		textPaint.setTypeface(defaultTypeface);
		drawFittedLabel(canvas, text, 92);
		canvas.restore();
	}

	/**
	 * (cx, cy) is the key centre and keySize converts layout units to canvas units. A keySize of
	 * 0.5, for example, turns the 16-unit default stroke into 8.
	 */
	public void drawKey(KeyId keyId, Canvas canvas, int color, float cx, float cy, float keySize) {
		canvas.save();
		canvas.translate(cx, cy);
		canvas.scale(keySize, keySize);

		textPaint.setColor(color);
		textPaint.setTypeface(defaultTypeface);

		// Reset for each key because several cases below change the stroke width to 12, 8 or 24.
		strokePaint.setColor(color);
		strokePaint.setStrokeWidth(16);

		switch (keyId) {
		case KP0:
			drawLabel(canvas, "0", 0, 0, 116);
			break;

		case KP1:
			drawLabel(canvas, "1", 0, 0, 116);
			break;

		case KP2:
			drawLabel(canvas, "2", 0, 0, 116);
			break;

		case KP3:
			drawLabel(canvas, "3", 0, 0, 116);
			break;

		case KP4:
			drawLabel(canvas, "4", 0, 0, 116);
			break;

		case KP5:
			drawLabel(canvas, "5", 0, 0, 116);
			break;

		case KP6:
			drawLabel(canvas, "6", 0, 0, 116);
			break;

		case KP7:
			drawLabel(canvas, "7", 0, 0, 116);
			break;

		case KP8:
			drawLabel(canvas, "8", 0, 0, 116);
			break;

		case KP9:
			drawLabel(canvas, "9", 0, 0, 116);
			break;

		case KPA:
			drawLabel(canvas, "A", 0, 0, 116);
			break;

		case KPB:
			drawLabel(canvas, "B", 0, 0, 116);
			break;

		case KPC:
			drawLabel(canvas, "C", 0, 0, 116);
			break;

		case KPD:
			drawLabel(canvas, "D", 0, 0, 116);
			break;

		case KPE:
			drawLabel(canvas, "E", 0, 0, 116);
			break;

		case KPF:
			drawLabel(canvas, "F", 0, 0, 116);
			break;

		case PNT:
			// The point key follows setDecimalPoint. A comma is drawn with its baseline at 22
			// units (-36 plus half of 116); any other separator draws a 24-unit square dot at the
			// centre.
			if (decimalPoint == DecimalSeparator.COMMA)
				drawLabel(canvas, ",", +2, -36, 116);
			else
				drawHorizontalBar(canvas, 0, 0, 24);
			break;

		case SGN:
			drawPolyline(canvas, -68, -25, 2, -25);
			drawPolyline(canvas, -33, -60, -33, +10);
			drawPolyline(canvas, -48, +56, 48, -40);
			drawPolyline(canvas, 4, 46, 64, 46);
			break;

		case DMS:
			// The script font stays set for the rest of this key, and the next drawKey or drawText
			// resets it.
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "°", -80, 30, 116);
			drawLabel(canvas, "'", -10, 30, 116);
			drawLabel(canvas, "\"", 60, 30, 116);
			break;

		case FRN:
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "a", -68, +6, 92);
			drawLabel(canvas, "b", 6, -20, 64);
			drawLabel(canvas, "c", 80, 16, 64);
			strokePaint.setStrokeWidth(12);
			drawPolyline(canvas, 6, 50, 86, -44);
			break;

		case DEL:
			drawLabel(canvas, "DEL", 0, 0, 92);
			break;
		case CLR:
			drawLabel(canvas, "AC", 0, 0, 92);
			break;
		case EQU:
			drawPolyline(canvas, -64, -28, 64, -28);
			drawPolyline(canvas, -64, +28, 64, +28);
			break;

		case OBKT:
			drawLabel(canvas, "(", -10, -8, 92);
			break;
		case CBKT:
			drawLabel(canvas, ")", 6, -8, 92);
			break;

		case PC:
			drawLabel(canvas, "%", -4, 0, 100);
			break;

		case DPC:
			strokePaint.setStrokeWidth(12);
			drawPolygon(canvas, Paint.Style.STROKE, -50, -36, -90, 44, -10, 44);
			drawLabel(canvas, "%", 40, 0, 100);
			break;

		case SHIFT:
			drawScaledLabel(canvas, "SHIFT", 0, 0, 72, .9f);
			break;
		case MODE:
			drawScaledLabel(canvas, "MODE", 0, 0, 72, .9f);
			break;
		case ENTER:
			drawLabel(canvas, "ENTER", 0, 0, 72);
			break;
		case SWAPXY:
			drawLabel(canvas, "X", -80, 0, 92);
			drawLabel(canvas, "Y", 80, 0, 92);
			strokePaint.setStrokeWidth(12);
			// Two opposite hooked arrows between the X and Y labels, one above the centre line and
			// one below.
			drawPolyline(canvas, -30, -10, 30, -10, 4, -36);
			drawPolyline(canvas, 30, 10, -30, 10, -4, 36);
			break;
		case SWAP12:
			drawFittedLabel(canvas, "SWAP", 72);
			break;
		case DROP:
			drawFittedLabel(canvas, "DROP", 72);
			break;
		case ROLL:
			drawLabel(canvas, "R", -36, 0, 92);
			strokePaint.setStrokeWidth(16);
			drawPolyline(canvas, 40, -40, 40, +20);
			drawPolygon(canvas, Paint.Style.FILL, 15, +10, 40, +46, 65, +10);  // arrow head
			break;
		case LSTX:
			drawLabel(canvas, "LAST", -35, 0, 72);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "x", 115, 0, 72);
			break;
		case VSTK:
			drawLabel(canvas, "STACK", 0, 0, 72);
			break;

		case BSP:
			strokePaint.setStrokeWidth(16);
			// A filled bar and a left-pointing filled triangle together form the backspace arrow.
			drawPolygon(canvas, Paint.Style.FILL, -20, +15, 55, +15, 55, -15, -20, -15);
			drawPolygon(canvas, Paint.Style.FILL, -55, 0, -10, -40, -10, +40);
			break;

		case HYP:
			drawLabel(canvas, "hyp", 0, 0, 92);
			break;
		case AHYP:
			drawLabel(canvas, "hyp", -26, 0, 92);
			drawLabel(canvas, "-1", 118, -22, 60);
			break;
		case DRG:
			drawLabel(canvas, "DRG", 0, 0, 92);
			break;
		case DRGC:
			drawLabel(canvas, "DRG", -24, 0, 92);
			// A filled triangle pointing right, drawn after the shifted DRG text.
			drawPolygon(canvas, Paint.Style.FILL, 106, -34, 106, +34,   140, 0);
			break;
		case PI:
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "π", 0, -8, 110);
			break;
		case E:
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "e", 0, -8, 110);
			break;
		case OVER:
			drawLabel(canvas, "1", -64, 0, 92);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "x", 58, -2, 92);
			strokePaint.setStrokeWidth(12);
			drawPolyline(canvas, -38, +44, 24, -38);
			break;
		case SQR:
			// The exponent is drawn before the font switch, so it uses the default font while the
			// x uses the script font.
			drawLabel(canvas, "2", 48, -16, 60);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "x", -22, 0, 104);
			break;
		case CUBE:
			drawLabel(canvas, "3", 48, -16, 60);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "x", -22, 0, 104);
			break;
		case SQRT:
			strokePaint.setStrokeWidth(12);
			// The radical sign runs from a short tick down to its foot, up to the top, then right
			// along the bar.
			drawPolyline(canvas, -80, 6, -64, 0, -40, +45, -8, -45, 80, -45);
			break;
		case CBRT:
			strokePaint.setStrokeWidth(12);
			drawPolyline(canvas, -60, 6, -44, 0, -20, +45, 12, -45, 100, -45);
			drawLabel(canvas, "3", -84, -16, 60);
			break;

		case LN:
			drawLabel(canvas, "ln", 0, 0, 92);
			break;
		case LOG:
			drawLabel(canvas, "log", 0, 0, 92);
			break;
		case EX:
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "e", -26, 0, 100);
			drawLabel(canvas, "x", 46, -22, 80);
			break;
		case TENX:
			drawLabel(canvas, "10", -40, 0, 92);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "x", 68, -22, 80);
			break;
		case FACT:
		{
			drawLabel(canvas, "!", 40, 0, 92);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "n", -16, 0, 92);
			break;
		}

		case SIN:
			drawLabel(canvas, "sin", 0, 0, 92);
			break;
		case COS:
			drawLabel(canvas, "cos", 0, 0, 92);
			break;
		case TAN:
			drawLabel(canvas, "tan", 0, 0, 92);
			break;
		case ASIN:
			drawLabel(canvas, "sin", -20, 0, 92);
			drawLabel(canvas, "-1", 102, -22, 60);
			break;
		case ACOS:
			drawLabel(canvas, "cos", -20, 0, 92);
			drawLabel(canvas, "-1", 114, -22, 60);
			break;
		case ATAN:
			drawLabel(canvas, "tan", -20, 0, 92);
			drawLabel(canvas, "-1", 112, -22, 60);
			break;

		case ADD:
			drawPolyline(canvas, -58, 0, 58, 0);
			drawPolyline(canvas, 0, -58, 0, 58);
			break;
		case SUB:
			drawPolyline(canvas, -58, 0, 58, 0);
			break;
		case MUL:
			drawPolyline(canvas, -48, -48, 48, 48);
			drawPolyline(canvas, -48, 48, 48, -48);
			break;
		case DIV:
			drawPolyline(canvas, -64, 0, 64, 0);
			drawHorizontalBar(canvas, 0, -48, 24);
			drawHorizontalBar(canvas, 0, 48, 24);
			break;

		case MOD:
			drawScaledLabel(canvas, "MOD", 0, 0, 92, .8f);
			break;
		case POW:
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "y", -18, -10, 92);
			drawLabel(canvas, "x", 40, -30, 60);
			break;
		case ROOT:
			strokePaint.setStrokeWidth(12);
			drawPolyline(canvas, -55, 6, -44, 0, -20, +45, 12, -45, 100, -45);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "x", -80, -20, 72);
			drawLabel(canvas, "y", 45, -4, 72);
			break;

		case NCR:
			drawLabel(canvas, "C", 0, 0, 92);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "n", -72, 0, 92);
			drawLabel(canvas, "r", 72, 0, 92);
			break;
		case NPR:
			drawLabel(canvas, "P", 0, 0, 92);
			textPaint.setTypeface(scriptTypeface);
			drawLabel(canvas, "n", -72, 0, 92);
			drawLabel(canvas, "r", 72, 0, 92);
			break;

		case MP:
			drawLabel(canvas, "M", -30, 0, 92);
			strokePaint.setStrokeWidth(12);
			drawPolyline(canvas, 20, 0, 90, 0);
			drawPolyline(canvas, 55, -35, 55, 35);
			break;
		case MM:
			drawLabel(canvas, "M", -30, 0, 92);
			strokePaint.setStrokeWidth(12);
			drawPolyline(canvas, 20, 0, 90, 0);
			break;

		case MENU:
			drawHorizontalBar(canvas, -80, 0, 40);
			drawHorizontalBar(canvas, 0, 0, 40);
			drawHorizontalBar(canvas, +80, 0, 40);
			break;
		case TICK:
			strokePaint.setStrokeWidth(24);
			// A single three-point stroke, short arm down to the right and then the long arm up,
			// drawn extra thick.
			drawPolyline(canvas, -60, 0, -20, 50, 50, -60);
			break;
		case CROSS:
			strokePaint.setStrokeWidth(24);
			drawPolyline(canvas, -55, -55, 55, 55);
			drawPolyline(canvas, -55, 55, 55, -55);
			break;

		case KB_BSP:
			strokePaint.setStrokeWidth(8);
			drawPolyline(canvas, 50, 0, -50, 0);
			drawPolyline(canvas, -20, -30, -50, 0, -20, 30);
			break;
		case KB_ENTER:
			strokePaint.setStrokeWidth(8);
			drawPolyline(canvas, 50, -20, 50, 15, 45, 20, -50, 20);
			drawPolyline(canvas, -20, -10, -50, +20, -20, 50);
			break;
		case KB_SPACEBAR:
			strokePaint.setStrokeWidth(8);
			drawPolyline(canvas, -50, 30, -50, 50, 50, 50, 50, 30);
			break;
		// SPAN and NONE leave the key blank instead of falling to the default case.
		case SPAN:
			break;

		case NONE:
			break;

		// Keys without a legend of their own show their enum name, squeezed to fit the label
		// width.
		default:
			drawFittedLabel(canvas, keyId.name(), 92);
			break;
		}
		// Undoes the translate and scale, including for keys that drew nothing.
		canvas.restore();
	}

	private Legend(Context context) {
		// Runs only from getInstance, so the fonts are loaded once.
		defaultTypeface = ResourcesCompat.getFont(context, R.font.noto_sans_math_regular);
		scriptTypeface = ResourcesCompat.getFont(context, R.font.js_math);
		iconTypeface = ResourcesCompat.getFont(context, R.font.calcs);
		textPaint.setFlags(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// CENTER alignment makes each label's x coordinate the horizontal middle of its text.
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTypeface(defaultTypeface);
		textPaint.setStyle(Paint.Style.FILL);
		strokePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(16);
	}

	/**
	 * Read only for the PNT key, and DOT until setDecimalPoint is called.
	 */
	private DecimalSeparator decimalPoint = DecimalSeparator.DOT;

	@Keep
	public DecimalSeparator getDecimalPoint() {
		return decimalPoint;
	}

	public void setDecimalPoint(DecimalSeparator decimalPoint) {
		this.decimalPoint = decimalPoint;
	}
}
