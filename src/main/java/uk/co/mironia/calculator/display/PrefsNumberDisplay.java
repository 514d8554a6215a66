/*
 * Shows one sample number in a chosen display style, using the default theme colours, as a small
 * View. setDisplay picks a renderer for the style, sizes it from the text and lays it out inside
 * the padding. onSizeChanged lays the same renderer out again when the view is resized, and onDraw
 * fills the background and draws the whole text. Until setDisplay is called there is no renderer,
 * so only the background is drawn.
 */
package uk.co.mironia.calculator.display;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import uk.co.mironia.calculator.KeyboardTheme;
import uk.co.mironia.calculator.compat.VersionCompat;

/**
 * Small number display used within the preferences
 */
public class PrefsNumberDisplay extends View {

    // height as ratio of width
    private static final float HEIGHT_RATIO = 0.16f;

    // text rendered
    private String text;

    // stirng renderer
    private TextRenderer renderer;

    public PrefsNumberDisplay(Context context) {
        super(context);
        this.text = "123,456,789.5";
        VersionCompat.enableSoftwareLayer(this);
    }

    public PrefsNumberDisplay(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.text = "123,456,789.5";
        VersionCompat.enableSoftwareLayer(this);
    }

    /**
     * The text string replaces the displayed text and also sizes the renderer. A new renderer is
     * built on every call.
     */
    public void setDisplay(int digits, DisplayStyle style, String text, char separator) {
        this.text = text;
        switch (style) {
            case LCD:
                this.renderer = new SegmentDisplay(separator);
                break;
            case DOT:
                this.renderer = new DotMatrixDisplay();
                break;
            default:
                this.renderer = new MonospaceDisplay();
                break;
        }

        this.renderer.measure(text);
        this.renderer.setAlignment(1f, 0.5f);
        this.renderer.setColors(KeyboardTheme.DEFAULT.displayTextColor, KeyboardTheme.DEFAULT.displayShadowColor);
        // layoutRenderer does nothing while the renderer is null, so a renderer created after the
        // view was sized must be laid out here.
        layoutRenderer();
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int wm = MeasureSpec.getMode(widthMeasureSpec);
        int hm = MeasureSpec.getMode(heightMeasureSpec);

        // determine width - default to preferred (?)
        if (wm == MeasureSpec.UNSPECIFIED)
            w = 320;

        // Height follows the content width by HEIGHT_RATIO, plus vertical padding. For example, a
        // width of 320 with no padding gives 320 × 0.16 = 51.2, truncated to 51.
        int hp = (int) ((w - getPaddingLeft() - getPaddingRight()) * HEIGHT_RATIO) + getPaddingTop() + getPaddingBottom();

        // need to scale height
        if (hm != MeasureSpec.UNSPECIFIED) {
            // AT_MOST keeps the smaller of the derived and offered heights. EXACTLY uses the
            // offered height even if it breaks the ratio.
            if (hm == MeasureSpec.AT_MOST)
                hp = StrictMath.min(h, hp);
            else
                hp = h;
        }

        setMeasuredDimension(w, hp);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutRenderer();
    }

    private void layoutRenderer() {
        if (this.renderer != null) {
            // The renderer gets the content box inside the padding, taken from the view's current
            // size.
            int left = getPaddingLeft();
            int right = getWidth() - getPaddingRight();
            int top = getPaddingTop();
            int bottom = getHeight() - getPaddingBottom();
            this.renderer.layoutText(left, top, right, bottom);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawColor(KeyboardTheme.DEFAULT.displayColor);
        if (this.renderer != null) {
            // draw
            this.renderer.draw(canvas, this.text, 0, this.text.length(), 0);
        }
    }
}
