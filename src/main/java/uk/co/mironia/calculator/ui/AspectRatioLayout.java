/*
 * A LinearLayout sizes itself so that its content area keeps width divided by height equal to
 * aspectRatio. The ratio defaults to 0.7 and can be overridden by the first entry of its styleable
 * attributes. onMeasure derives each dimension from the other one's spec size, picks derived or
 * given sizes per the spec modes, then measures children against that exact size.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import uk.co.mironia.RealCalc.Styleables;

public class AspectRatioLayout extends LinearLayout {

	private float aspectRatio = 0.7F;
	private Rect padding = new Rect();

	public AspectRatioLayout(Context context) {
		super(context);
	}

	public AspectRatioLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, Styleables.ASPECT_RATIO_LAYOUT);
		aspectRatio = styledAttrs.getFloat(0, aspectRatio);
		styledAttrs.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
		final int wmode = View.MeasureSpec.getMode(widthMeasureSpec);
		final int hmode = View.MeasureSpec.getMode(heightMeasureSpec);
			
		padding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		
		// With no padding, a height of 1000 gives a width of 700, and a width of 700 gives a
		// height of 1000.
		int width = padding.left + (int)((heightSize - padding.top - padding.bottom) * aspectRatio) + padding.right;
		int height = padding.top + (int)((widthSize - padding.left - padding.right) / aspectRatio) + padding.bottom;
		
		// The derived width is kept only when the width is not EXACTLY and the height is not
		// UNSPECIFIED; AT_MOST caps it, and otherwise the spec size is used.
		if (wmode != View.MeasureSpec.EXACTLY && hmode != View.MeasureSpec.UNSPECIFIED) {
			switch (wmode) {
			case View.MeasureSpec.AT_MOST:
				width = Math.min(width, widthSize);
			}
		}
		else {
			width = widthSize;
		}
		
		if (hmode != View.MeasureSpec.EXACTLY && wmode != View.MeasureSpec.UNSPECIFIED) {
			switch (hmode) {			
			case View.MeasureSpec.AT_MOST:
				height = Math.min(height, heightSize);
			}
		}
		else {
			height = heightSize;
		}
		
		// Children are measured against the exact final size; setMeasuredDimension then reasserts
		// it over whatever super recorded.
		super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
						View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

}
