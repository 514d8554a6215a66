/*
 * Draws a rounded or square border around a VerticalLayout, with a title set into a gap in the top
 * edge. The constructor reads style attributes, measures the title and derives every inset from
 * it. It then sets padding so the children stack inside the border, below the title band.
 * onSizeChanged rebuilds the border path for each new size, and onDraw strokes it and paints the
 * title before the children are drawn.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import uk.co.mironia.calculator.R;

public class TitledBorderLayout extends VerticalLayout {
    private final Paint borderPaint;
    private final Paint titlePaint;
    private final Path borderPath = new Path();
    /**
     * Required: the constructor calls title.length(), which throws if the title attribute is
     * absent.
     */
    private final String title;

    /**
     * Derived insets, all in pixels. Example with textInset 2, stroke width 2 and a title
     * measuring 40 by 10: boxHeight 14, borderInset and boxInset 6, boxPadding 6, titleStart 12,
     * boxWidth 56.
     */
    private final int textInset;
    private final float cornerRadius;
    private final int boxHeight;
    private final int borderInset;
    private final int boxInset;
    private final int boxPadding;
    private final int boxWidth;
    private final int titleStart;
    private final int titleBaseline;

    public TitledBorderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // ViewGroups skip onDraw by default; without this call the border and title would not
        // appear.
        setWillNotDraw(false);

        borderPaint = new Paint();
        borderPaint.setAntiAlias(true);
        borderPaint.setStyle(Paint.Style.STROKE);

        titlePaint = new Paint();
        titlePaint.setAntiAlias(true);

        final DisplayMetrics dm = context.getResources().getDisplayMetrics();
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TitledBorderLayout);
        // Reads the borderWidth attribute (default 2dp), truncated to whole pixels, as the spacing
        // around the title text.
        textInset = (int) readDimension(a, R.styleable.TitledBorderLayout_borderWidth, 2f, TypedValue.COMPLEX_UNIT_DIP, dm);
        borderPaint.setColor(a.getColor(R.styleable.TitledBorderLayout_borderColor, 0xffa0a0a0));
        borderPaint.setStrokeWidth(readDimension(a, R.styleable.TitledBorderLayout_borderWidth, 2f, TypedValue.COMPLEX_UNIT_DIP, dm));
        this.cornerRadius = readDimension(a, R.styleable.TitledBorderLayout_cornerRadius, 6f, TypedValue.COMPLEX_UNIT_DIP, dm);

        title = a.getString(R.styleable.TitledBorderLayout_title);
        titlePaint.setTextSize(readDimension(a, R.styleable.TitledBorderLayout_titleTextSize, 14f, TypedValue.COMPLEX_UNIT_SP, dm));
        titlePaint.setColor(a.getColor(R.styleable.TitledBorderLayout_titleColor, 0xffffffff));
        a.recycle();

        final Rect textBounds = new Rect();
        titlePaint.getTextBounds(title, 0, title.length(), textBounds);

        boxHeight = 2 * textInset + textBounds.height();
        // Each inset is two text insets plus the stroke width, leaving room for the stroke and a
        // gap before the children.
        boxInset = borderInset = 2 * textInset + (int) borderPaint.getStrokeWidth();
        boxPadding = borderInset;
        titleStart = 2 * boxInset;
        boxWidth = titleStart + 2 * textInset + textBounds.width();

        // Places the title's descent textInset above the bottom of the title band.
        titleBaseline = boxHeight - textInset - titlePaint.getFontMetricsInt().descent;

        // Top padding is the whole title band, so the first child starts below the title; the
        // other sides use the border inset.
        setPadding(boxPadding, boxHeight, boxPadding, boxPadding);
    }

    private void buildPath(int w, int h) {
        // Half insets put the stroke's centre line midway through the reserved margin; the top
        // edge runs through the vertical middle of the title band.
        final int left = boxInset / 2;
        final int top = boxHeight / 2;
        final int right = w - boxInset / 2;
        final int bottom = h - boxPadding / 2;

        borderPath.reset();
        // The path starts just right of the title gap and ends at titleStart, so the segment
        // between titleStart and boxWidth stays open for the text.
        borderPath.moveTo(boxWidth, top);

        if (cornerRadius == 0f) {
            borderPath.lineTo(right, top);
            borderPath.lineTo(right, bottom);
            borderPath.lineTo(left, bottom);
            borderPath.lineTo(left, top);
        } else {
            final RectF topLeftCorner = new RectF(left, top, left + cornerRadius, top + cornerRadius);
            final RectF topRightCorner = new RectF(right - cornerRadius, top, right, top + cornerRadius);
            final RectF bottomLeftCorner = new RectF(left, bottom - cornerRadius, left + cornerRadius, bottom);
            final RectF bottomRightCorner = new RectF(right - cornerRadius, bottom - cornerRadius, right, bottom);

            // With forceMoveTo false, arcTo joins each arc to the previous point with a straight
            // line, so the four arcs, clockwise from the top-right, produce the full outline.
            borderPath.arcTo(topRightCorner, 270, 90, false);
            borderPath.arcTo(bottomRightCorner, 0, 90, false);
            borderPath.arcTo(bottomLeftCorner, 90, 90, false);
            borderPath.arcTo(topLeftCorner, 180, 90, false);
        }

        borderPath.lineTo(titleStart, top);
    }

    private float readDimension(TypedArray a, int index, float defValue, int unit, DisplayMetrics dm) {
        // -1 marks a missing attribute, in which case the default is converted from the given unit
        // to pixels.
        final float value = a.getDimension(index, -1f);
        return value == -1f ? TypedValue.applyDimension(unit, defValue, dm) : value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawPath(borderPath, borderPaint);
        canvas.drawText(title, titleStart + textInset, titleBaseline, titlePaint);
        // This view's own drawing comes first; children are drawn afterwards by dispatchDraw, on
        // top of the border.
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The path depends on width and height, so it is rebuilt whenever they change.
        buildPath(w, h);
    }
}
