/*
 * Shows a single line of text turned 90 degrees clockwise, so it reads top to bottom. onMeasure
 * swaps the text's measured width and height into the view's size and records the rotated width
 * for onDraw. onDraw then centres that band horizontally inside the padding. Text, colour and size
 * come from layout attributes or setText.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import uk.co.mironia.calculator.R;

public class VerticalLabel extends View {
    private final TextPaint textPaint = new TextPaint();
    private final Rect textBounds = new Rect();
    /**
     * Thickness of the text once rotated; onMeasure sets it and onDraw uses it to centre the text.
     */
    private int rotatedWidth;

    private String text = "";

    public VerticalLabel(Context context, AttributeSet attributeSet) {
        this(context, attributeSet, 0);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Moves the origin to the top padding and to the left edge of a rotatedWidth-wide band
        // centred between the side paddings.
        canvas.translate(getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rotatedWidth) / 2f, getPaddingTop());
        // After the clockwise turn the text runs down the view, and glyphs above the baseline
        // extend to the right of the origin.
        canvas.rotate(90);
        canvas.drawText(text, 0, 0, textPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
        final int nominalWidth = Math.abs(textBounds.width());
        // Once rotated, the text's height becomes the view's width and its width becomes the
        // view's height.
        int desiredWidth = (this.rotatedWidth = Math.abs(textBounds.height())) + getPaddingLeft() + getPaddingRight();
        int desiredHeight = nominalWidth + getPaddingTop() + getPaddingBottom();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        // EXACTLY takes the given size, AT_MOST caps the desired size, and UNSPECIFIED keeps it.
        if (widthMode == MeasureSpec.EXACTLY) {
            desiredWidth = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            desiredWidth = Math.min(desiredWidth, widthSize);
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            desiredHeight = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            desiredHeight = Math.min(desiredHeight, heightSize);
        }

        setMeasuredDimension(desiredWidth, desiredHeight);
    }

    public void setText(String text) {
        // Null becomes empty so measuring never sees null; layout is redone because the size
        // depends on the text.
        this.text = text == null ? "" : text;
        requestLayout();
    }

    public VerticalLabel(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
        // Defaults are grey and 18sp; any attributes given replace them below.
        textPaint.setColor(0xff808080);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f,
                context.getResources().getDisplayMetrics()));
        textPaint.setAntiAlias(true);
        if (attributeSet != null) {
            final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.VerticalLabel);
            textPaint.setColor(a.getColor(R.styleable.VerticalLabel_textColor, 0xff808080));
            // -1 marks an absent textSize; any size of zero or more is used as pixels.
            final int textSize = a.getDimensionPixelSize(R.styleable.VerticalLabel_textSize, -1);
            if (textSize >= 0) {
                textPaint.setTextSize(textSize);
            }
            setText(a.getString(R.styleable.VerticalLabel_text));
            a.recycle();
        }
    }
}
