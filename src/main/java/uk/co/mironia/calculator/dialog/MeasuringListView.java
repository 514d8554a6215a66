/*
 * Sizes a ListView to its content whenever the parent does not fix a dimension, using sizes from a
 * ListDialog.DialogAdapter. Width is padding plus the adapter's total width. Height is padding
 * plus row height times item count plus the dividers between rows. Each is raised to the suggested
 * minimum and capped by an AT_MOST limit, and the final width is passed back to the adapter.
 */
package uk.co.mironia.calculator.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

public class MeasuringListView extends ListView {

    private ListDialog.DialogAdapter adapter;

    public MeasuringListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int wSpecMode = MeasureSpec.getMode(widthMeasureSpec);
        int wSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        int hSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        int hSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        if (adapter != null) {
            // The adapter measures its items only when at least one dimension depends on content.
            if (wSpecMode != MeasureSpec.EXACTLY || hSpecMode != MeasureSpec.EXACTLY) {
                adapter.measureIfNeeded(this);
            }
        }
        if (wSpecMode != MeasureSpec.EXACTLY) {
            int width = getPaddingLeft() + getPaddingRight();
            if (adapter != null) {
                width += adapter.getTotalWidth();
            }
            width = Math.max(width, getSuggestedMinimumWidth());
            // The content width is used under UNSPECIFIED, or when it is below an AT_MOST limit;
            // otherwise the limit stays.
            if (wSpecMode == MeasureSpec.UNSPECIFIED
                    || width < wSpecSize) {
                wSpecSize = width;
            }
        }

        if (hSpecMode != MeasureSpec.EXACTLY) {
            int height = getPaddingTop() + getPaddingBottom();
            if (adapter != null) {
                int itemCount = adapter.getCount();
                // Dividers sit only between rows: 4 items with 2 px dividers add 3 × 2 = 6 px.
                int dividerHeight = (itemCount - 1) * getDividerHeight();
                height += adapter.getRowHeight() * itemCount + dividerHeight;
            }
            height = Math.max(height, getSuggestedMinimumHeight());
            if (hSpecMode == MeasureSpec.UNSPECIFIED
                    || height < hSpecSize) {
                hSpecSize = height;
            }
        }
        setMeasuredDimension(wSpecSize, hSpecSize);
        if (adapter != null) {
            adapter.onWidthChanged(wSpecSize);
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The cast throws ClassCastException for any other adapter type, so only DialogAdapter
        // instances can be set.
        this.adapter = (ListDialog.DialogAdapter) adapter;
    }
}
