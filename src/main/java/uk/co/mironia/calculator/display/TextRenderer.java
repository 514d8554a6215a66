package uk.co.mironia.calculator.display;

import android.graphics.Canvas;
import android.graphics.RectF;

/**
 * Text is measured in units of its own height. fontScale is the text height in pixels, and
 * drawText runs with the canvas origin moved to (textX, textY).
 */
public abstract class TextRenderer
{
    /**
     * The largest text width measured since the last {@link #reset}, relative to the text height.
     */
    private float maxWidth = 1f;

    private float alignX = 1f;
    private float alignY = 0.5f;

    private final RectF bounds = new RectF();

    protected float textX, textY, fontScale;

    public abstract void setColors(int fore, int back);

    /**
     * Resets the state of the renderer ready for calls to {@link #measure}.
     */
    public void reset()
    {
        // The floor of 1 keeps the division in layoutText positive, even if only empty text was
        // measured.
        maxWidth = 1f;
    }

    protected abstract float measureWidth(String text);

    /**
     * Asks the renderer to measure given text so that a largest
     * font scalar is set that accommodates everything that has been measured
     * since the previous call to {@link #reset}.
     */
    public void measure(String text)
    {
        final float len = measureWidth(text);
        if (len > maxWidth)
        {
            maxWidth = len;
        }
    }

    public final float getMaxWidth()
    {
        return maxWidth;
    }

    /**
     * Specifies text horizontal (x) and vertical (y) alignment, that affects sub-pixel position.
     * Values are expected to be within the range {0.0, 1.0}
     * @param x 0 for left alignment, .5 for center, 1 for right.
     * @param y 0 for top alignment, .5 for middle, 1 for bottom.
     */
    public final void setAlignment(float x, float y)
    {
        alignX = x;
        alignY = y;
    }

    public final void layoutIn(RectF rect)
    {
        layoutText(rect.left, rect.top, rect.right, rect.bottom);
    }

    public final void layoutText(float left, float top, float right, float bottom)
    {
        // Example: a 200 × 40 rect with maxWidth 4 gives fontScale = min(50, 40) = 40 and hx = 40.
        // With alignX 0.5, textX = right − 20. hx and hy are truncated to whole pixels.
        fontScale = Math.min((right - left) / maxWidth,
                bottom - top);
        final int hx = (int)((right - left - maxWidth * fontScale));
        final int hy = (int)((bottom - top - fontScale));
        textX = right - hx * (1f - alignX);
        textY = hy * alignY + top;

        onLayout();
    }

    protected abstract void onLayout();

    protected abstract boolean drawText(Canvas canvas, CharSequence s, int start, int end, int mode);

    public final boolean draw(Canvas canvas, CharSequence s, int start, int end, int mode)
    {
        // save and restore keep any translation made by drawText from leaking to the caller.
        canvas.save();
        canvas.translate(textX, textY);
        final boolean res = drawText(canvas, s, start, end, mode);
        canvas.restore();
        return res;
    }
}
