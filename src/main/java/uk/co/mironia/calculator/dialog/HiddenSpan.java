/*
 * Span whose characters stay in the text but are neither drawn nor given any width.
 */
package uk.co.mironia.calculator.dialog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

/**
 * A ReplacementSpan that draws nothing and takes up no width
 */
public class HiddenSpan
        extends ReplacementSpan {
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end,
            float x, int top, int y, int bottom, Paint paint) {
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // A size of zero makes the layout give the covered characters no horizontal space.
        return 0;
    }
}
