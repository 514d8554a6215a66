package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListAdapter;
import android.widget.ListView;

import uk.co.mironia.calculator.adapter.DialogListAdapter;

public class DialogListView extends ListView {
  private DialogListAdapter adapter;

  public DialogListView(Context context) {
    super(context);
  }

  public DialogListView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DialogListView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  /**
   * Sends the current width to the adapter before attaching it. An adapter whose isStackFromBottom is
   * true makes rows stack from the bottom. Null attaches nothing and leaves the adapter untouched.
   */
  public void setAdapter(DialogListAdapter theAdapter) {
    adapter = theAdapter;
    if (adapter != null) {
      adapter.setListWidth(getWidth());
      setStackFromBottom(adapter.isStackFromBottom());
    }
    super.setAdapter(theAdapter);
  }
  
  /**
   * Calls to the generic overload always throw. The typed overload reaches ListView through super,
   * so it never lands here.
   */
  @Override
  public void setAdapter(ListAdapter theAdapter) {
    throw new IllegalArgumentException("List adapter cannot be changed");
  }

  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    int parentWidth = MeasureSpec.getSize(widthMeasureSpec);

    if (widthMode == MeasureSpec.EXACTLY) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    } else {
      // Width is the adapter's getContentWidth() plus horizontal padding, raised to the suggested
      // minimum. Under AT_MOST it is capped at the parent size. For example, 200 + 8 + 8 with an
      // AT_MOST of 180 gives 180.
      int width = 0;
      if (adapter != null) {
        width = adapter.getContentWidth() + getPaddingLeft() + getPaddingRight();
      }
      int minWidth = getSuggestedMinimumWidth();
      if (width < minWidth) width = minWidth;
      if (widthMode != MeasureSpec.UNSPECIFIED && width >= parentWidth) width = parentWidth;
      // Measuring super with an exact width lays rows out at that width. The measured width is
      // then set again explicitly.
      super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
      setMeasuredDimension(width, getMeasuredHeight());
    }
  }

  /**
   * Every size change sends the new width to the adapter.
   */
  @Override
  protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
    super.onSizeChanged(width, height, oldWidth, oldHeight);
    if (adapter != null) {
      adapter.setListWidth(width);
    }
  }
}
