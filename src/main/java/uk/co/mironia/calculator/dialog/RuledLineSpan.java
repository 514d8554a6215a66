/*
 * Draws each covered line on a filled band with ruled top and bottom borders, and enlarges the
 * line to make room. chooseHeight stores the line height, which drawBackground later uses to place
 * the bottom border.
 */
package uk.co.mironia.calculator.dialog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.LineBackgroundSpan;
import android.text.style.LineHeightSpan;

public class RuledLineSpan
        implements LineBackgroundSpan, LineHeightSpan {
    private final Paint fillPaint;
    private final Paint borderPaint;

    private float lineHeight;

    public RuledLineSpan(int fillColour, int borderColour) {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(fillColour);

        borderPaint = new Paint();
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setColor(borderColour);
    }

    @Override
    public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int v,
            Paint.FontMetricsInt fm) {
        // Ascent -30 and descent 10 give a lineHeight of 40. After int truncation ascent becomes
        // -36 and descent 23, so the line grows from 40 to 59 pixels.
        lineHeight = fm.descent - fm.ascent;
        fm.ascent -= lineHeight / 6f;
        fm.descent += lineHeight / 3f;
    }

    @Override
    public void drawBackground(Canvas c, Paint p, int left, int right, int top, int baseline,
            int bottom, CharSequence text, int start, int end, int lnum) {
        // The bottom border is raised by a sixth of lineHeight, so bottom 100 with lineHeight 40
        // gives 93.
        int adjBottom = (int) (bottom - lineHeight / 6f);
        c.drawRect(left, top, right, adjBottom, fillPaint);
        c.drawLine(left, top, right, top, borderPaint);
        c.drawLine(left, adjBottom, right, adjBottom, borderPaint);
    }
}
