/*
 * Base adapter for single-column text rows. Each row is a padded TextView showing getLabel,
 * coloured white or grey by isEnabled and as wide as the list; measureContentWidth sizes the list
 * from the widest label.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextPaint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.TextView;

import uk.co.mironia.RealCalc.R;

public abstract class TextAdapter extends DialogListAdapter {
	
	/**
	 * Both paddings are replaced from dimension resources in the constructor, so the 0 here never
	 * applies.
	 */
	private int verticalPadding = 0;
	private int horizontalPadding;
	/**
	 * Passed to setTextSize without a unit, so Android reads it as scaled pixels.
	 */
	private int textSize = 20;
	private int textColor = Color.WHITE;
	private int disabledColor = 0xFF808080;

	protected final Context context;

	public TextAdapter(Context context) {
		super();
		this.context = context;
		horizontalPadding = context.getResources().getDimensionPixelSize( R.dimen.textDialogContentPadX );
		verticalPadding = context.getResources().getDimensionPixelSize(R.dimen.textDialogContentPadY );
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		TextView textView;
		
		// Reuses a recycled TextView; anything else is replaced by a new one.
		if (convertView instanceof TextView) {
			textView = (TextView) convertView;
		} else {
			textView = createTextView();
		}
		textView.setText(getLabel(position));
		textView.setTextColor(isEnabled(position) ? textColor : disabledColor);
        textView.setLayoutParams( new AbsListView.LayoutParams(getListWidth(),LayoutParams.WRAP_CONTENT) );
		return textView;
	}
	@Override
	public int measureContentWidth() {
		// Measures with a throwaway view so the paint matches real rows; with no items the result
		// is just the view's compound padding.
		final int count = getCount();
		int maxWidth = 0;
		TextView view = createTextView();
		TextPaint paint = view.getPaint();
		for (int i=0; i<count; i++) {
			int width = (int) Math.ceil(Layout.getDesiredWidth(getLabel(i), paint));
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		return maxWidth + view.getCompoundPaddingLeft() + view.getCompoundPaddingRight();
	}
	protected TextView createTextView() {
		TextView textView = new TextView(context);
		textView.setTextColor( textColor );
		textView.setTextSize( textSize );
		textView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		return textView;
	}

}
