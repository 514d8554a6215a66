/*
 * Stacks its children top to bottom, each at its own measured height, and places each one
 * horizontally by the gravity in its layout params. Measuring runs two passes: the first finds the
 * widest child's natural width to size this layout, the second measures each child against that
 * width and adds up their heights. onLayout then walks the children in order, skipping GONE ones,
 * and advances a running y by each height. Children carry VerticalLayoutParams, which
 * checkLayoutParams and the generateLayoutParams overrides supply.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import uk.co.mironia.calculator.R;

public class VerticalLayout extends ViewGroup {
    /**
     * When true, GONE children are still measured and can widen the layout, though their height is
     * never added.
     */
    private boolean measureAllChildren = false;

    public VerticalLayout(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.VerticalLayout);
        measureAllChildren = a.getBoolean(R.styleable.VerticalLayout_measureAllChildren, false);
        a.recycle();
    }

    @Override
    protected VerticalLayoutParams generateDefaultLayoutParams() {
        // Children added without params fill the layout in both directions.
        return new VerticalLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public VerticalLayoutParams generateLayoutParams(AttributeSet attributeSet) {
        return new VerticalLayoutParams(getContext(), attributeSet);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams layoutParams) {
        // Params that fail this check are converted by generateLayoutParams(LayoutParams), so the
        // casts in onMeasure and onLayout see VerticalLayoutParams.
        return layoutParams instanceof VerticalLayoutParams;
    }

    public boolean getMeasureAllChildren() {
        return measureAllChildren;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left;
        int top;
        int childWidth;
        int childHeight;
        final int paddingLeft = getPaddingLeft();
        // Space between the side paddings, used to work out how much room each child leaves over.
        final int contentWidth = r - l - getPaddingRight() - paddingLeft;
        final int numChildren = getChildCount();
        int yPos = getPaddingTop();
        for (int i = 0; i < numChildren; ++i) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            childWidth = child.getMeasuredWidth();
            childHeight = child.getMeasuredHeight();
            // Gravity only matters when the child is narrower than the content area; a child as
            // wide or wider starts at the left padding, and any overflow runs past the right edge.
            final int horizontalSlop = contentWidth - childWidth;
            if (horizontalSlop > 0) {
                switch (((VerticalLayoutParams) child.getLayoutParams()).gravity & Gravity.HORIZONTAL_GRAVITY_MASK) {
                    case Gravity.RIGHT:
                        // Example: a content width of 100 and a child 60 wide leave 40; RIGHT puts
                        // the child 40 past the left padding, CENTER_HORIZONTAL puts it 20 past.
                        left = paddingLeft + horizontalSlop;
                        break;
                    case Gravity.CENTER_HORIZONTAL:
                        left = paddingLeft + horizontalSlop / 2;
                        break;
                    case Gravity.LEFT:
                    default:
                        left = paddingLeft;
                        break;
                }
            } else {
                left = paddingLeft;
            }
            top = yPos;
            child.layout(left, top, left + childWidth, top + childHeight);
            // Children have no spacing between them: each starts where the previous one ended.
            yPos += childHeight;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int numChildren = this.getChildCount();
        int maxChildWidth = 0;
        final int nonChildWidth = getPaddingLeft() + getPaddingRight();
        final int nonChildHeight = getPaddingTop() + getPaddingBottom();

        // First pass: find the widest child, measuring match_parent children as wrap_content
        for (int i = 0; i < numChildren; ++i) {
            final View child = getChildAt(i);
            if (!measureAllChildren && child.getVisibility() == GONE) {
                continue;
            }

            final VerticalLayoutParams lp = (VerticalLayoutParams) child.getLayoutParams();
            final int cachedWidth = lp.width;
            // A MATCH_PARENT child is measured as WRAP_CONTENT here so it reports its natural
            // width rather than the parent's; the original width is restored right after.
            if (cachedWidth == LayoutParams.MATCH_PARENT) {
                lp.width = LayoutParams.WRAP_CONTENT;
            }
            // Zero specs mean UNSPECIFIED with size 0, so each child picks its natural size.
            measureChild(child, 0, 0);
            maxChildWidth = Math.max(maxChildWidth, child.getMeasuredWidth());
            lp.width = cachedWidth;
        }

        // The widest child plus padding, resolved against this layout's own width spec.
        final int desiredWidth = resolveSize(maxChildWidth + nonChildWidth, widthMeasureSpec);
        int totalHeight = 0;

        // Second pass: measure children against the resolved width and stack their heights
        for (int i = 0; i < numChildren; ++i) {
            final View child = getChildAt(i);
            if (measureAllChildren || child.getVisibility() != GONE) {
                final VerticalLayoutParams lp = (VerticalLayoutParams) child.getLayoutParams();
                final int lpWidth = lp.width;

                int childWidthMeasureSpec;
                if (lpWidth == LayoutParams.MATCH_PARENT) {
                    // measureChild treats this as the parent's spec and subtracts the padding, so
                    // a MATCH_PARENT child gets exactly the content width.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.EXACTLY);
                } else if (lpWidth >= 0) {
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(lpWidth, MeasureSpec.EXACTLY);
                } else {
                    // WRAP_CONTENT children may take any width up to the content width.
                    childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(desiredWidth, MeasureSpec.AT_MOST);
                }
                // Height spec 0 is UNSPECIFIED, so each child takes its natural height.
                measureChild(child, childWidthMeasureSpec, 0);
                // A GONE child that is measured only because of measureAllChildren still adds no
                // height.
                if (child.getVisibility() != GONE) {
                    totalHeight += child.getMeasuredHeight();
                }
            }
        }

        totalHeight += nonChildHeight;
        setMeasuredDimension(desiredWidth, resolveSize(totalHeight, heightMeasureSpec));
    }

    public void setMeasureAllChildren(boolean measureAllChildren) {
        this.measureAllChildren = measureAllChildren;
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams layoutParams) {
        return new VerticalLayoutParams(layoutParams);
    }

    public static class VerticalLayoutParams extends ViewGroup.LayoutParams {
        /**
         * Children are centred horizontally unless a gravity attribute says otherwise.
         */
        public int gravity = Gravity.CENTER_HORIZONTAL;

        public VerticalLayoutParams(Context context, AttributeSet attributeSet) {
            super(context, attributeSet);
            final TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.VerticalLayout_Layout);
            this.gravity = a.getInt(R.styleable.VerticalLayout_Layout_gravity, this.gravity);
            a.recycle();
        }

        public VerticalLayoutParams(int width, int height) {
            super(width, height);
        }

        public VerticalLayoutParams(LayoutParams params) {
            // Copies only width and height from foreign params; gravity stays at its default.
            super(params);
        }
    }
}
