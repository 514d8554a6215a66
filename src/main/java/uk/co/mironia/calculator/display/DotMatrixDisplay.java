/*
 * Renders display text as a simulated dot-matrix panel for the TextRenderer base. Each character
 * maps to a glyph of five column bytes, and getColumnCount and getLeadingColumns trim empty
 * columns on each side. measureWidth uses them to count columns, converts the count to text-height
 * units and records the widest line. onLayout turns the unit sizes of dots and gaps into pixels
 * from fontScale. drawText then paints the glyphs right to left and pads each line with unlit
 * columns up to that widest width, so measuring must come before drawing.
 */
package uk.co.mironia.calculator.display;

import android.graphics.Canvas;
import android.graphics.Paint;

import uk.co.mironia.calculator.PaintUtils;

/**
 * Draws text as cells of 7 rows by up to 5 columns. Lit bits use the foreground colour and unlit
 * ones the back colour, so the whole matrix stays visible. Glyphs run leftwards from the text
 * origin, and the last character sits rightmost.
 */
public class DotMatrixDisplay extends TextRenderer
{
    /**
     * Both paints start with fixed colours and take the display's colours from setColors. litPaint
     * fills set bits, and dimPaint fills unset bits and padding columns.
     */
    private final Paint litPaint = PaintUtils.createFillPaint(0xff000000);
    private final Paint dimPaint = PaintUtils.createFillPaint(0x08000000);

    /**
     * Pixels per matrix unit, fontScale / 45.5, recomputed on every onLayout.
     */
    private float scale;

    /**
     * This is the widest text measured since reset, in columns. drawText pads every line to it
     * with unlit columns, so lines of different lengths keep the same left edge.
     */
    private int longestLength;

    /**
     * Dot size in pixels after onLayout; until then these hold the unscaled unit sizes 5 and 6.5.
     */
    private float dotWidth = 5f;
    private float dotHeight = 6.5f;

    /**
     * The part of each cell left undrawn at the right and bottom of a dot, scaled in onLayout like
     * the dot sizes.
     */
    private float gapX = .6f;
    private float gapY = .6f;

    @Override
    public void setColors(int fore, int back)
    {
        litPaint.setColor(fore);
        dimPaint.setColor(back);
    }

    @Override
    public void reset()
    {
        super.reset();
        // Clearing the widest width lets the padding shrink back once shorter text is measured.
        longestLength = 0;
    }

    @Override
    protected float measureWidth(String text)
    {
        int width = 0;
        int num = text.length();
        for (int i = 0; i < num; i++)
        {
            final long glyph = getGlyph(text.charAt(i));
            if (glyph < 0) continue;
            // Each glyph adds its drawn columns plus one spacing column. Characters without a
            // glyph add nothing.
            width += getColumnCount(glyph) - getLeadingColumns(glyph) + 1;
        }
        // Drops the spacing after the last glyph. Empty text gives −1, which leaves the base
        // maximum unchanged.
        --width;
        // Columns are recorded rather than scaled units, because drawText pads in columns.
        // Example: three glyphs with five drawn columns each give 3 × 6 − 1 = 17.
        if (width > longestLength) longestLength = width;
        // Converts to text heights. A column is 5 units wide and the 7 rows are 7 × 6.5 = 45.5
        // units tall, so a glyph with all five columns measures 5 × 5 / 45.5 ≈ 0.55.
        return width * 5f / 45.5f;
    }

    @Override
    protected void onLayout()
    {
        // Maps the 45.5-unit matrix height onto fontScale pixels. The gaps between neighbouring
        // cells are 0.6 units.
        scale = fontScale / 45.5f;
        // Example: fontScale 91 px gives scale 2, dots of 10 × 13 px and gaps of 1.2 px, so each
        // drawn dot is 8.8 × 11.8 px.
        dotWidth = 5f * scale;
        dotHeight = 6.5f * scale;
        gapX = .6f * scale;
        gapY = .6f * scale;
    }

    @Override
    protected boolean drawText(Canvas canvas, CharSequence s, int start, int end, int mode)
    {
        // Starts from the widest measured width, and each drawn glyph and space is subtracted;
        // what is left becomes padding. Example: with longestLength 20, a line of two five-column
        // glyphs uses 5 + 1 + 5 = 11 columns and gets nine unlit columns on the left. A line wider
        // than anything measured drives width negative and gets no padding.
        int width = longestLength;
        // Walks backwards, because each glyph and space translates the canvas left before drawing.
        // As in measureWidth, a character without a glyph takes no column, spacing included.
        int i = end - 1;
        while (i >= start)
        {
            // The canvas keeps every translate, so each glyph lands just left of the one drawn
            // before, starting from the caller's origin.
            final long glyph = getGlyph(s.charAt(i--));
            if (glyph >= 0)
            {
                width -= drawGlyph(canvas, glyph);
                // A spacing column is drawn only while characters remain to the left, so the last
                // character gets none after it, matching the − 1 in measureWidth.
                if (i >= start) width -= drawSpace(canvas);
            }
        }
        while (width > 0) width -= drawSpace(canvas);
        return i >= start;
    }

    /**
     * Dot-matrix bitmap of a character: one byte per column, leftmost column in the
     * lowest byte, top row in bit 0. Returns -1 for characters without a glyph.
     */
    private long getGlyph(char ch)
    {
        long glyph;
        switch (ch)
        {
            case ' ': glyph = 8421376L; break;
            case '!': glyph = 6225920L; break;
            case '"': glyph = 117442304L; break;
            case '#': glyph = 88031395604L; break;
            case '$': glyph = 78022388260L; break;
            case '%': glyph = 422585045795L; break;
            case '&': glyph = 344173398326L; break;
            case '\'': glyph = 197888L; break;
            case '(': glyph = 1092754432L; break;
            case ')': glyph = 472006912L; break;
            case '*': glyph = 86037628948L; break;
            case '+': glyph = 34498021384L; break;
            case ',': glyph = 3166208L; break;
            case '-': glyph = 34494482440L; break;
            case '.': glyph = 6316032L; break;
            case '/': glyph = 8657571872L; break;
            case '0': glyph = 267450405182L; break;
            case '1': glyph = 550837895808L; break;
            case '2': glyph = 301877780802L; break;
            case '3': glyph = 211716227361L; break;
            case '4': glyph = 70851367960L; break;
            case '5': glyph = 245975303463L; break;
            case '6': glyph = 207387970108L; break;
            case '7': glyph = 12969406721L; break;
            case '8': glyph = 233157773622L; break;
            case '9': glyph = 129541687558L; break;
            case ':': glyph = 13878L; break;
            case ';': glyph = 13910L; break;
            case '<': glyph = 1092752392L; break;
            case '=': glyph = 86236206100L; break;
            case '>': glyph = 34697527552L; break;
            case '?': glyph = 25926107394L; break;
            case '@': glyph = 267386439984L; break;
            case 'A': glyph = 541452210558L; break;
            case 'B': glyph = 233157773695L; break;
            case 'C': glyph = 147123683646L; break;
            case 'D': glyph = 120833786239L; break;
            case 'E': glyph = 280402413951L; break;
            case 'F': glyph = 4446554495L; break;
            case 'G': glyph = 525215547710L; break;
            case 'H': glyph = 545595590783L; break;
            case 'I': glyph = 1098858752L; break;
            case 'J': glyph = 5356208160L; break;
            case 'K': glyph = 279744612479L; break;
            case 'L': glyph = 275955859583L; break;
            case 'M': glyph = 545495188095L; break;
            case 'N': glyph = 545729807487L; break;
            case 'O': glyph = 267382767934L; break;
            case 'P': glyph = 25921390975L; break;
            case 'Q': glyph = 404285899070L; break;
            case 'R': glyph = 301337217407L; break;
            case 'S': glyph = 211682937158L; break;
            case 'T': glyph = 4320067841L; break;
            case 'U': glyph = 271660892223L; break;
            case 'V': glyph = 133685059615L; break;
            case 'W': glyph = 271659843647L; break;
            case 'X': glyph = 425537836131L; break;
            case 'Y': glyph = 30206330887L; break;
            case 'Z': glyph = 288925241697L; break;
            case '[': glyph = 1094811392L; break;
            case '\\': glyph = 137707914242L; break;
            case ']': glyph = 2134982912L; break;
            case '^': glyph = 17213489668L; break;
            case '_': glyph = 275955859520L; break;
            case '`': glyph = 67240192L; break;
            case 'a': glyph = 516810888224L; break;
            case 'b': glyph = 241663494271L; break;
            case 'c': glyph = 138584278072L; break;
            case 'd': glyph = 546673280056L; break;
            case 'e': glyph = 104494027832L; break;
            case 'f': glyph = 8607333896L; break;
            case 'g': glyph = 267669099020L; break;
            case 'h': glyph = 515463448703L; break;
            case 'i': glyph = 1081951232L; break;
            case 'j': glyph = 1027883040L; break;
            case 'k': glyph = 1143476351L; break;
            case 'l': glyph = 1082081536L; break;
            case 'm': glyph = 515464758392L; break;
            case 'n': glyph = 515463448700L; break;
            case 'o': glyph = 241663493176L; break;
            case 'p': glyph = 34696598652L; break;
            case 'q': glyph = 532979913736L; break;
            case 'r': glyph = 34427111548L; break;
            case 's': glyph = 156033635400L; break;
            case 't': glyph = 138584276740L; break;
            case 'u': glyph = 533117026364L; break;
            case 'v': glyph = 120800157724L; break;
            case 'w': glyph = 258774941756L; break;
            case 'x': glyph = 292729923652L; break;
            case 'y': glyph = 259045478412L; break;
            case 'z': glyph = 293338375236L; break;
            case '{': glyph = 1094060032L; break;
            case '|': glyph = 8323072L; break;
            case '}': glyph = 137773312L; break;
            case '~': glyph = 51808829964L; break;
            case '\u00b0': glyph = 460039L; break;
            // Every character without a case, including all beyond the listed printable ones and
            // the degree sign, gives -1; callers test glyph < 0 and skip it.
            default: glyph = -1L;
        }
        return glyph;
    }

    /**
     * Five minus the number of empty columns at the left of the glyph (low bytes), at least three.
     */
    private int getColumnCount(long glyph)
    {
        // The two lowest bytes are tested together first, so a glyph with both left columns empty
        // counts 3 even when the third byte is empty too. At most two columns are trimmed on this
        // side.
        return (glyph & 0xffffL) == 0 ? 3 : (glyph & 0xffL) == 0 ? 4 : 5;
    }

    /**
     * Number of empty columns at the right of the glyph (high bytes), at most two.
     */
    private int getLeadingColumns(long glyph)
    {
        // Bytes 3 and 4 are tested together, then byte 4 alone. Example: a glyph with only byte 4
        // empty gives 1, and getColumnCount minus this value is the number of drawn columns.
        return (glyph & 0xffff000000L) == 0 ? 2 : (glyph & 0xff00000000L) == 0 ? 1 : 0;
    }

    private int drawGlyph(Canvas canvas, long glyph)
    {
        final int offset = getLeadingColumns(glyph);
        final int columns = getColumnCount(glyph);
        // Only the columns between the empty ones on each side are drawn and advanced over.
        final int adv = columns - offset;
        // The canvas moves left by the glyph's full drawn width first; the dots are then drawn at
        // positive x and fill exactly the space just moved over.
        canvas.translate(-adv * dotWidth, 0f);
        // Shifts out the empty low bytes, so the first bits read belong to the leftmost non-empty
        // column.
        glyph >>>= (5 - columns) * 8;
        for (int col = 0; col < adv; ++col)
        {
            for (int row = 0; row < 7; ++row)
            {
                // Rows are read top to bottom, one bit per row, from the low end of the shifted
                // value.
                final Paint paint = (glyph & 1) != 0 ? litPaint : dimPaint;
                final float x = col * dotWidth;
                final float y = row * dotHeight;
                // Each rectangle stops gapX and gapY short of the next cell, which leaves visible
                // lines between the dots.
                canvas.drawRect(x,
                        y,
                        x + dotWidth - gapX,
                        y + dotHeight - gapY,
                        paint);
                glyph >>>= 1;
            }
            // Skips the eighth bit of each column byte, which no row uses.
            glyph >>>= 1;
        }
        // Returns adv, the same column count measureWidth adds per glyph before its spacing
        // column, so drawText's padding arithmetic matches the measurement.
        return adv;
    }

    private int drawSpace(Canvas canvas)
    {
        // Moves one column left, matching the single column this method reports.
        canvas.translate(-dotWidth, 0f);
        // All seven rows use dimPaint, so padding and spacing show as unlit dots rather than blank
        // canvas.
        for (int row = 0; row < 7; ++row)
        {
            final float y = row * dotHeight;
            canvas.drawRect(0f,
                    y,
                    dotWidth - gapX,
                    y + dotHeight - gapY,
                    dimPaint);
        }
        return 1;
    }
}
