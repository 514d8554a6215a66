/*
 * Draws text as a row of seven-segment cells built from scaled vector paths, filled right to left,
 * with unlit segments drawn in a separate off paint. measureWidth must run before drawText: it
 * counts cells and latches, until reset, the widest count seen and whether any text held a sign or
 * a point. drawText sizes its row from those values. onLayout rebuilds every path from fontScale.
 * Points and angle marks are drawn on the digit cell to their left, and a negative value gets an
 * extra sign cell at the far left.
 */
package uk.co.mironia.calculator.display;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;

import uk.co.mironia.calculator.PaintUtils;

/**
 * Seven-segment display renderer.
 */
public class SegmentDisplay extends TextRenderer {

	/**
     * The seven segment paths
     */
    private final Path[] segments = new Path[7];

    /**
     * Decimal point (large dot) path
     */
    private final Path dotPath = new Path();

    /**
     * Decimal point (small dot) path
     */
    private final Path smallDotPath = new Path();

    /**
     * Comma path (wide)
     */
    private final Path wideCommaPath = new Path();

    /**
     * Comma path (narrow)
     */
    private final Path narrowCommaPath = new Path();

    /**
     * Degree (minute and second) symbol paths for DMS angles
     */
    private final Path degreePath = new Path(), minutePath = new Path(), secondPath = new Path();

    /**
     * Segment colors and paint objects
     */
    private final Paint onPaint, offPaint;

    /**
     * Paths drawn for '.', for ',' and for an unlit point
     */
    private final Path dotMark, commaMark, fallbackMark;

    /**
     * maxDigits is the largest cell count measured since reset; digitSlots is that count less the
     * sign cell, the number of digit cells drawText fills.
     */
    private int maxDigits, digitSlots;

    /**
     * Latched true by measureWidth when any measured text holds '.' or ',' (hasPoint) or '-'
     * (negative); only reset clears them.
     */
    private boolean hasPoint, negative;

    /**
     * Pixels per path unit, fontScale / 1.7, and 1 until onLayout runs.
     */
    private float scale = 1f;

    /**
     * With ',' as separator, '.' shows as the small dot and the wide comma is also the unlit point
     * mark; otherwise '.' is the large dot, which is also the unlit mark.
     */
    public SegmentDisplay(char separator) {
        
        // Allocate path objects
        for (int i = 0; i < 7; ++i) {
            segments[i] = new Path();
        }
        onPaint = PaintUtils.createFillPaint(0xff000000);
        offPaint = PaintUtils.createFillPaint(0x08000000);

        if (separator == ',') {
            dotMark = smallDotPath;
            commaMark = wideCommaPath;
        	fallbackMark = wideCommaPath;
        }
        else {
            dotMark = dotPath;
            commaMark = narrowCommaPath;
        	fallbackMark = dotPath;
        }

        buildPaths();
    }

    @Override
    public void reset() {
        super.reset();
        maxDigits = 0;
        digitSlots = 0;
        negative = false;
        hasPoint = false;
    }

    @Override
    protected float measureWidth(String text) {
        int numDigits = 0, length = text.length();
        for (int p = 0; p < length; p++) {
            char ch = text.charAt(p);
            // '-' has a mask, so it counts as a cell, while points and angle marks take none.
            if (segmentMask(ch) >= 0) numDigits++;
            switch (ch) {
	            case '-':
	                negative = true;
	            	break;
	            case '.':
	            case ',':
	                hasPoint = true;
	            	break;
            }
        }
        if (numDigits > maxDigits) maxDigits = numDigits;
        // For "-12.5", '-', '1', '2' and '5' make 4 cells, so digitSlots is 3 and the width is
        // 1.05 * 4 / 1.7 = 2.47 fontScale units.
        digitSlots = maxDigits - (negative ? 1 : 0);
        return 1.05f * numDigits / 1.6999999f;
    }

    @Override
    public void setColors(int onColor, int offColor) {
        onPaint.setColor(onColor);
        offPaint.setColor(offColor);
    }

    @Override
    protected void onLayout() {
        // Digit segments span about 1.6 path units down, so a digit stands a little under
        // fontScale tall.
        scale = fontScale / 1.6999999f;
        buildPaths();
    }

    /**
     * Draws the text as seven-segment digits, right to left.
     */
    @Override
    protected boolean drawText(Canvas canvas, CharSequence text, int start, int end, int mode) {
        canvas.translate(0f, 0.05f);

        // A mark read right of a digit waits here until that digit is drawn; for "12.5" the 5 is
        // drawn, then the 2 with a lit point.
        char point = ' ', angle = ' ';
        int pos = end - 1;
        int ndigit = digitSlots - 1;

        // Stops when the text runs out or every digit cell is used; whatever is left stays unread
        // for the sign check and the return value.
        for (; pos >= start && ndigit >= 0; --pos) {
            char ch = text.charAt(pos);
            int mask = segmentMask(ch);

            // A '-' reached while digit cells remain is drawn in a digit cell, not in the sign
            // cell.
            if (mask >= 0) {
                drawDigit(canvas, mask, point, angle);
                point = ' ';
                angle = ' ';
                --ndigit;
            }
            else switch (ch) {
            	case '"':   // seconds
            	case '\'':  // minutes
            	case '\u00b0':  // degrees
                    angle = ch;
            		break;
                case '.':
                case ',':
                    point = ch;
            		break;
                // Any other character, such as a space, takes no cell and is dropped.
                default:
                	break;
            }
        }

        // Cells still free get mask 0, so the row keeps the width of the widest value measured.
        for (; ndigit >= 0; --ndigit) {
            drawDigit(canvas, 0, ' ', ' ');  // unlit leading digits
        }

        // The sign has its own cell left of the digits and uses only the middle segment. It is lit
        // if the next unread character is '-', unlit otherwise; a digit left over is not taken.
        if (negative) {
            char ch = pos >= start ? text.charAt(pos) : ' ';
            if (ch == '-') --pos;  // the sign uses up one character
            canvas.translate(- 1.05f * scale, 0f);
            canvas.drawPath(segments[6], ch == '-' ? onPaint : offPaint);
        }

        // True when characters remain unread because the text needed more cells; with no
        // measureWidth since reset, digitSlots is 0 and unsigned non-empty text returns true.
        return pos >= start;
    }

    /**
     * Returns the segment mask for one digit.
     *
     * @param c Character to convert
     * @return Bit mask of segments lit for this character, or -1
     */
    private int segmentMask(char c) {
        int maskVal;
        switch (c) {
        case '0':
            maskVal = 0x3F;
            break;
        case '1':
            maskVal = 0x06;
            break;
        case '2':
            maskVal = 0x5B;
            break;
        case '3':
            maskVal = 0x4F;
            break;
        case '4':
            maskVal = 0x66;
            break;
        case '5':
            maskVal = 0x6D;
            break;
        case '6':
            maskVal = 0x7D;
            break;
        case '7':
            maskVal = 0x07;
            break;
        case '8':
            maskVal = 0x7F;
            break;
        case '9':
            maskVal = 0x6F;
            break;
        case 'A':
            maskVal = 0x77;
            break;
        case 'B':
            maskVal = 0x7C;
            break;
        case 'C':
            maskVal = 0x39;
            break;
        case 'D':
            maskVal = 0x5E;
            break;
        case 'E':
            maskVal = 0x79;
            break;
        case 'F':
            maskVal = 0x71;
            break;
        case '/':
            maskVal = 0x0C; // lower right plus bottom
            break;
        case '-':
        case 'Y':
        case '?':
            maskVal = 0x40;
            break;
        case 'X':
            maskVal = 0x40;
            break;
        case 'o':
        	maskVal = 0x5C;
        	break;
        case 'r':
        	maskVal = 0x50;
        	break;
        // Returns -1 here, which measureWidth and drawText treat as taking no cell.
        default:
            return -1;
        }
        return maskVal;
    }

    /**
     * Builds all segment and mark paths at the current scale.
     */
    private void buildPaths() {
        // Coordinates are path units with y downward; a digit spans about 0.9 across and 1.6 down,
        // and points and angle marks sit right of it.
        addPolygon(segments[0], false, 0.209f, 0.060f, 0.263f, 0.010f, 0.783f, 0.010f, 0.829f, 0.060f, 0.667f, 0.210f, 0.347f, 0.210f);
        addPolygon(segments[1], false, 0.848f, 0.080f, 0.894f, 0.130f, 0.848f, 0.700f, 0.762f, 0.780f, 0.651f, 0.660f, 0.686f, 0.230f);
        addPolygon(segments[2], false, 0.732f, 1.520f, 0.786f, 1.470f, 0.832f, 0.900f, 0.758f, 0.820f, 0.629f, 0.940f, 0.594f, 1.370f);
        addPolygon(segments[3], false, 0.091f, 1.540f, 0.137f, 1.590f, 0.657f, 1.590f, 0.711f, 1.540f, 0.573f, 1.390f, 0.253f, 1.390f);
        addPolygon(segments[4], false, 0.072f, 1.520f, 0.026f, 1.470f, 0.072f, 0.900f, 0.158f, 0.820f, 0.269f, 0.940f, 0.234f, 1.370f);
        addPolygon(segments[5], false, 0.188f, 0.080f, 0.134f, 0.130f, 0.088f, 0.700f, 0.162f, 0.780f, 0.291f, 0.660f, 0.326f, 0.230f);
        addPolygon(segments[6], false, 0.180f, 0.800f, 0.288f, 0.700f, 0.648f, 0.700f, 0.740f, 0.800f, 0.632f, 0.900f, 0.272f, 0.900f);
        addDot(dotPath, false, 0.899f, 1.560f, 0.100f, Path.Direction.CCW);
        addDot(smallDotPath, false, 0.901f, 1.542f, 0.070f, Path.Direction.CCW);
        addPolygon(wideCommaPath, false, 0.826f, 1.480f, 1.006f, 1.480f, 0.836f, 1.720f, 0.806f, 1.720f);
        addPolygon(narrowCommaPath, false, 0.866f, 1.480f, 0.986f, 1.480f, 0.856f, 1.720f, 0.846f, 1.720f);
        addDot(degreePath, false, 1.013f, 0.010f, 0.120f, Path.Direction.CCW);
        // Clockwise inside a counter-clockwise circle, this one cancels under the default non-zero
        // winding fill, leaving a ring.
        addDot(degreePath, true, 1.013f, 0.010f, 0.070f, Path.Direction.CW);
        addPolygon(minutePath, false, 0.991f, - 0.090f, 1.111f, - 0.090f, 0.952f, 0.150f);
        addPolygon(secondPath, false, 0.991f, - 0.090f, 1.111f, - 0.090f, 0.952f, 0.150f);
        addPolygon(secondPath, true, 1.191f, - 0.090f, 1.311f, - 0.090f, 1.152f, 0.150f);
    }

    /**
     * Takes x, y pairs, so the count of values must be even and at least two; clearing the path
     * first lets each rebuild replace the shapes rather than add to them.
     */
    private void addPolygon(Path path, boolean append, float... data) {
        if (!append) path.reset();
        path.moveTo(data[0] * scale, data[1] * scale);
        for (int j = 2; j < data.length; j += 2) {
            path.lineTo(data[j] * scale, data[j + 1] * scale);
        }
        path.close();
    }

    private void addDot(Path path, boolean append, float cx, float cy, float r, Path.Direction dir) {
        if (!append) path.reset();
        path.addCircle(cx * scale, cy * scale, r * scale, dir);
    }

    private void drawDigit(Canvas canvas, int mask, char point, char angle) {
        // The translation builds up on the canvas, so each call places its cell one step further
        // left.
        canvas.translate(- 1.05f * scale, 0f);
        for (int i = 0; i < 7; ++i) {
            // Bit i selects segments[i]; clear bits are drawn with offPaint, so unlit segments
            // still show.
            if ((mask & 1 << i) != 0) {
            	canvas.drawPath(segments[i], onPaint);
            }
            else {
            	canvas.drawPath(segments[i], offPaint);
            }
        }
        // Once any measured text had a point, every cell draws a point mark, using the unlit
        // fallbackMark where none was read.
        if (hasPoint) {
        	if (point == '.') {
        		canvas.drawPath(dotMark, onPaint);
        	} else if (point == ',') {
        		canvas.drawPath(commaMark, onPaint);
        	} else {
        		canvas.drawPath(fallbackMark, offPaint);
        	}
        }
        // Angle marks have no unlit form and are drawn only when present.
        if (angle == '\u00b0') {
        	canvas.drawPath(degreePath, onPaint);
        } else if (angle == '\'') {
        	canvas.drawPath(minutePath, onPaint);
        } else if (angle == '"') {
        	canvas.drawPath(secondPath, onPaint);
        }
    }
}
