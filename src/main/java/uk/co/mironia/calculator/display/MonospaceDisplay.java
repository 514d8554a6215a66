/*
 * Draws text right to left from the origin as single monospace glyphs, each placed by a fixed
 * per-character advance rather than the font's own widths. measureWidth predicts the width in
 * fontScale units, onLayout turns fontScale into pixel advances and text sizes, and drawText lays
 * glyphs out leftward while cursorX tracks how far it has gone. Digits around a '/' are set as a
 * small fraction, and mode 2 instead draws the whole range right-aligned in one call. drawText
 * returns true when the drawn width passes the limit from getMaxWidth().
 */
package uk.co.mironia.calculator.display;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * Monospace monochrome font renderer.
 */
public class MonospaceDisplay extends TextRenderer {

	/**
	 * Holds the character drawLarge and drawSmall paint; drawText stores each character here
	 * before calling either.
	 */
	private final char[] singleChar = new char[1];
	/**
	 * largePaint and smallPaint draw left-aligned glyphs at the cursor; rightPaint, right-aligned
	 * and on the default typeface, serves only mode 2.
	 */
	private final Paint largePaint, smallPaint, rightPaint;

	/**
	 * Downward shift to the baseline, 0.95 of fontScale, set by onLayout.
	 */
	private float lineOffset;
    private float wideAdvance = 24f;
    private float narrowAdvance = 13f;
    /**
     * Left edge of what drawText has drawn so far, zero or negative because drawing runs leftward
     * from x 0.
     */
    private float cursorX = 0f;

    public MonospaceDisplay() {
        largePaint = new Paint();
        largePaint.setColor(0xff000000);
        largePaint.setTextAlign(Paint.Align.LEFT);
        largePaint.setAntiAlias(true);
        largePaint.setTypeface(Typeface.MONOSPACE);
        largePaint.setTextSize(36f);
        largePaint.setTextScaleX(0.95f);
        smallPaint = new Paint();
        smallPaint.setColor(0xff000000);
        smallPaint.setTextAlign(Paint.Align.LEFT);
        smallPaint.setAntiAlias(true);
        smallPaint.setTypeface(Typeface.MONOSPACE);
        smallPaint.setTextSize(24f);
        smallPaint.setTextScaleX(0.95f);
        rightPaint = new Paint();
        rightPaint.setColor(0xff000000);
        rightPaint.setTextAlign(Paint.Align.RIGHT);
        rightPaint.setAntiAlias(true);
        rightPaint.setTextSize(36f);
    }

    @Override
    protected float measureWidth(String text) {
        // Sums widths in units where a plain glyph is 20 and divides by the same 27.692308 that
        // onLayout uses, giving fontScale units; "-1.5" gives (16 + 20 + 8 + 20) / 27.692308 =
        // 2.31.
        float w = 0f;
        int length = text.length();
        for (int p = 0; p < length; ++p) {
            w += charWidth(text.charAt(p));
        }
        return w / 27.692308f;
    }

    /**
     * Each width equals the advance drawText gives the character outside a fraction, for example
     * '.' is 0.4 of the large step 20 and ',' is 0.4 of the small step 13.333334.
     */
    private float charWidth(char ch) {
    	float w;
        switch (ch) {
        case '-':
            w = 16f;
        	break;
        case '.':
            w = 8f;
        	break;
        case ',':
            w = 16f / 3f;
        	break;
        case '\'':
        case '\u00b0':
        case ' ':
            w = 6.666667f;
        	break;
        case '"':
            w = 0f;
        	break;
        default:
            w = 20f;
        	break;
        }
        return w;
    }

    /**
     * Only lit glyphs are drawn, so offColor has no effect here.
     */
    @Override
    public void setColors(int onColor, int offColor) {
        largePaint.setColor(onColor);
        smallPaint.setColor(onColor);
        rightPaint.setColor(onColor);
    }

    @Override
    protected void onLayout() {
        lineOffset = 0.95f * fontScale;
        // At fontScale 27.692308 the scale is 1, giving advances 20 and 13.333334 and text sizes
        // 36 and 24; all grow in proportion to fontScale.
        float scale = fontScale / 27.692308f;
        wideAdvance = 20f * scale;
        narrowAdvance = 13.333334f * scale;
        largePaint.setTextSize(36f * scale);
        smallPaint.setTextSize(24f * scale);
        rightPaint.setTextSize(36f * scale);
    }

    @Override
    protected boolean drawText(Canvas canvas, CharSequence text, int start, int end, int mode) {
        // After this, y 0 is the baseline, so a raise is a negative y.
        canvas.translate(0f, lineOffset);
        int fractionPart = 0;
        // With a '/' and mode not 1, characters right of the last '/' are drawn small on the
        // baseline and those before it small and raised. An earlier '/' is skipped, and the rest
        // are drawn large. For "1/2/3": large 1, raised 2, hidden '/', slash, small 3.
        if (mode != 1 && indexOfChar(text, start, end, '/') >= 0) {
            fractionPart = 2;
        }
        // mode 2 draws the whole range right-aligned in one call, without the per-character
        // layout.
        if (mode == 2) {
            canvas.drawText(text, start, end, 0f, 0f, rightPaint);
            // The drawn width, for the overflow test below.
            cursorX = -rightPaint.measureText(text, start, end);
        }
        else {
	        cursorX = 0f;
	        // Walks from the last character back to start so each glyph lands left of the one
	        // after it.
	        for (int pos = end - 1; pos >= start; --pos) {
	            singleChar[0] = text.charAt(pos);
	            switch (singleChar[0]) {
	            case ' ':
	                drawSmall(canvas, 0.5f, 0f, 0f);
	                break;
	            case '\'': // minutes
	            case '\u00b0': // degrees
	                drawSmall(canvas, 0.5f, 0.25f, 0.6f);
	                break;
	            case ',':
	                drawSmall(canvas, 0.4f, 0.3f, 0.1f);
	                break;
	            case '-':
	                drawLarge(canvas, 0.8f, 0f, 0.1f);
	                break;
	            case '.':
	                drawLarge(canvas, 0.4f, 0.3f, 0f);
	                break;
	            case '\"': // seconds
	                // Advances 0, so the seconds mark takes no width, matching its width of 0 in
	                // charWidth.
	                drawSmall(canvas, 0f, 0.25f, 0.6f);
	                break;
	            case '/':
	                if (fractionPart == 2) {
	                    drawLarge(canvas, 0.5f, 0.25f, 0f);
	                }
	                else if (fractionPart != 1) {
	                    drawLarge(canvas, 0.65f, 0.2f, 0f);
	                }
	                --fractionPart;
	                break;
	            default:
	                if (fractionPart == 2) {
	                    drawSmall(canvas, 1f, 0f, 0f);
	                }
	                else if (fractionPart == 1) {
	                    drawSmall(canvas, 1f, 0f, 0.6f);
	                }
	                else {
	                    drawLarge(canvas, 1f, 0f, 0f);
	                }
	                break;
	            }
	        }
        }
        // True once the drawn width passes getMaxWidth(), taken in fontScale units, by more than
        // 1%; at fontScale 30 and a max width of 10 that is beyond 303 pixels.
        return (cursorX < - 1.01f * fontScale * getMaxWidth());
    }

    /**
     * First index of ch in [from, to), or -1 when it is absent or the range is empty.
     */
    private int indexOfChar(CharSequence cs, int from, int to, char ch) {
    	for (int i = from; i < to; ++i) {
    		if (cs.charAt(i) == ch) return i;
    	}
    	return -1;
    }

    /**
     * Moves the cursor left before drawing, so cursorX becomes the glyph's left edge; xShift and
     * raise move only the glyph, not the cursor.
     */
    private void drawLarge(Canvas canvas, float advances, float xShift, float raise) {
        cursorX -= advances * wideAdvance;
        canvas.drawText(singleChar, 0, 1, cursorX - xShift * wideAdvance, - raise * wideAdvance, largePaint);
    }

    /**
     * Works as drawLarge does, stepping by narrowAdvance with the small paint.
     */
    private void drawSmall(Canvas canvas, float advances, float xShift, float raise) {
        cursorX -= advances * narrowAdvance;
        canvas.drawText(singleChar, 0, 1, cursorX - xShift * narrowAdvance, - raise * narrowAdvance, smallPaint);
    }
}
