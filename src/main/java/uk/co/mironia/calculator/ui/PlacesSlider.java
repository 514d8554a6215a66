/*
 * Draws a decimal-places selector: the template "0.00000000000" is shown with its head, up to the
 * chosen place, in the enabled colour and its tail in grey, with a thumb under the text at the
 * boundary. setTextSize measures the template and the advances of "0." and of one digit. onMeasure
 * and onSizeChanged turn those measurements into a content origin. onDraw and onTouchEvent both
 * convert between value and x through that origin and the two advances. The value runs from 0 to
 * 11, one step per zero after the point.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.res.ResourcesCompat;

import uk.co.mironia.calculator.R;

public class PlacesSlider extends View {
    private final Paint textPaint = new Paint();
    private final Paint strokePaint = new Paint();
    private final Rect textBounds = new Rect();
    private final Drawable thumb;
    private final int thumbWidth;
    private final int thumbHeight;

    private int textWidth;
    private int textHeight;
    /**
     * Widths of "0." and of a single "0"; the marker x for a value is dotAdvance + value *
     * digitAdvance.
     */
    private float dotAdvance;
    private float digitAdvance;

    /**
     * Padded content size set by onMeasure; onSizeChanged reads contentWidth, so it depends on
     * measuring having run first.
     */
    private int contentWidth;
    private int contentHeight;
    private int contentLeft;
    private int contentTop;

    private int value = 0;

    public PlacesSlider(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        textPaint.setAntiAlias(true);
        textPaint.setColor(0xffffffff);
        thumb = ResourcesCompat.getDrawable(getResources(), R.drawable.places_slider_thumb, null);
        thumbWidth = getResources().getDimensionPixelSize(R.dimen.places_slider_thumb_width);
        thumbHeight = getResources().getDimensionPixelSize(R.dimen.places_slider_thumb_height);
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(0x808080ff);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(thumbHeight * 0.1f);

        setTextSize(getResources().getDimensionPixelSize(R.dimen.places_slider_text_size));
    }

    @Override
    public int getBaseline() {
        // Measured from the top padding; this equals the drawn baseline (contentTop + textHeight)
        // when the view gets exactly its measured height.
        return getPaddingTop() + textHeight;
    }

    public int getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.translate(contentLeft, contentTop);
        // Horizontal position just after the last selected decimal place
        final int markerX = (int) (dotAdvance + (value * digitAdvance));
        textPaint.setColor(isEnabled() ? 0xffffffff : 0xff808080);
        // The template has 13 characters; drawing indices 0 to value+2 (end exclusive) shows "0."
        // plus value zeros, e.g. value 3 draws "0.000".
        canvas.drawText("0.00000000000", 0, value+2, 0, textHeight, textPaint);
        textPaint.setColor(0xff808080);
        // The remaining characters start at markerX, so the grey tail continues exactly where the
        // coloured head ended.
        canvas.drawText("0.00000000000", value+2, 13, markerX, textHeight, textPaint);

        strokePaint.setColor(isEnabled() ? 0x808080ff : 0x80808080);
        // The track line sits 65% of the way down the thumb's band below the text; it is drawn
        // before the thumb so the thumb covers it.
        final float y = textHeight + (thumbHeight * 0.65f);
        canvas.drawLine(0, y, textWidth, y, strokePaint);

        // Centres the thumb on markerX in the band from textHeight to textHeight + thumbHeight.
        int x = markerX - (int) (thumbWidth * 0.5f);
        thumb.setBounds(x, textHeight, x+thumbWidth, textHeight+thumbHeight);
        thumb.draw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reserves a full thumb width beyond the text, giving half a thumb of room at each end of
        // the track.
        contentWidth = textWidth + thumbWidth;
        contentHeight = textHeight + thumbHeight;
        contentWidth += getPaddingLeft() + getPaddingRight();
        contentHeight += getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(
                View.resolveSize(contentWidth, widthMeasureSpec),
                View.resolveSize(contentHeight, heightMeasureSpec));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Centres the padded content in the actual size, then shifts right by half a thumb so the
        // thumb has room left of the text start.
        contentLeft = getPaddingLeft() + (w - contentWidth) / 2 + thumbWidth / 2;
        contentTop = getPaddingTop() + (h - contentHeight) / 2;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        final int action = event.getAction();
        // ACTION_DOWN only claims the gesture (by returning true below) so that later MOVE and UP
        // events arrive; the value follows the finger on MOVE and settles on UP.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
            // Inverts the marker formula and rounds to the nearest place; e.g. contentLeft 30,
            // dotAdvance 20, digitAdvance 10 and x 87 give (87-30-20)/10 = 3.7, so 4; setValue
            // clamps out-of-range results.
            final int value = Math.round((event.getX() - contentLeft - dotAdvance) / digitAdvance);
            setValue(value);
        }
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Keeps the thumb drawable's state in step, so a state-aware drawable can switch its
        // appearance.
        thumb.setState(enabled ? ENABLED_STATE_SET : EMPTY_STATE_SET);
    }

    public void setTextSize(int textSize) {
        textPaint.setTextSize(textSize);
        // Bounds of the whole template give the track length and the text height used for the
        // baseline and for layout.
        textPaint.getTextBounds("0.00000000000", 0, 13, textBounds);
        textWidth = textBounds.width();
        textHeight = textBounds.height();
        dotAdvance = textPaint.measureText("0.");
        digitAdvance = textPaint.measureText("0");
        // Size-dependent fields have changed, so layout must be redone; the constructor also calls
        // this method.
        requestLayout();
    }

    public void setValue(int value) {
        if (value < 0) {
            value = 0;
        }
        if (value > 11) {
            value = 11;
        }
        // Redraws only when the clamped value actually differs from the current one.
        if (value != this.value) {
            this.value = value;
            invalidate();
        }
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
    }

    public static interface OnValueChangeListener {
    }
}
