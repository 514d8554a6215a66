/*
 * Lays out rows as a horizontal pair of TextViews: a coloured, centred position label and a value.
 * measureContentWidth measures both columns from every row's text and stores widths that buildRow
 * and getView apply; a null position label hides the left column and centres the value across the
 * list. Recycled rows are recognised by a ViewHolder tag.
 */
package uk.co.mironia.calculator.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.text.Layout;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.mironia.RealCalc.R;

/**
 * Base for rows made of a position label and a value. Column widths come from measureContentWidth, which
 * must run before rows are built.
 */
public abstract class TwoColumnAdapter extends DialogListAdapter {
	private final int horizontalPadding;
	private final int verticalPadding;
	/**
	 * -1 until measureContentWidth measures, and -1 equals LayoutParams.MATCH_PARENT if a row is built
	 * earlier.
	 */
	protected int leftWidth = -1;
	protected int rightWidth = -1;
	protected final Context context;
	/**
	 * Position labels are drawn in this fixed colour, values in white.
	 */
	private final int labelColor = 0xFF8080FF;
	
	private final int centerGravity = Gravity.CENTER;
	private final int labelTextSize;

	private final int valueTextSize;
	
	private final int valueColor = Color.WHITE;
	
	@SuppressLint("RtlHardcoded")
	private final int valueGravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

	public TwoColumnAdapter(Context context) {
		this.context = context;
        Resources resources = context.getResources();
		// getDimension returns a float and the cast truncates, whereas the paddings use
		// getDimensionPixelSize.
		labelTextSize = (int) resources.getDimension( R.dimen.dialogItemFontSize );
		valueTextSize = (int) resources.getDimension( R.dimen.dialogItemFontSize );
		horizontalPadding = resources.getDimensionPixelSize( R.dimen.textDialogContentPadX );
		verticalPadding = resources.getDimensionPixelSize(R.dimen.textDialogContentPadY );
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder holder;
		
		// A recycled view is reused only when it is a LinearLayout carrying a ViewHolder tag;
		// anything else gets a fresh row.
		if (convertView instanceof LinearLayout && convertView.getTag() instanceof ViewHolder) {
			holder = (ViewHolder) convertView.getTag();
		} else {
			holder = new ViewHolder();
			convertView = buildRow(holder);
			convertView.setTag(holder);
		}
		final int width = getListWidth();
		final CharSequence label = getPositionLabel(position);
		if (label != null) {
			holder.label.setText(label);
			holder.label.setVisibility(View.VISIBLE);
			holder.label.getLayoutParams().width = leftWidth;
			// The value takes whatever the label column leaves: a list 600 wide with leftWidth 80
			// gives the value 520.
			holder.value.getLayoutParams().width = width-leftWidth;
			holder.value.setGravity( valueGravity );
		} else {
			// A null label frees its column, so the value spans the whole row and is centred.
			holder.label.setVisibility(View.GONE);
			holder.value.getLayoutParams().width = width;
			holder.value.setGravity( centerGravity );
		}
		holder.value.setText(getLabel(position));
		// Disabled rows use grey; the colour is reset on every bind because rows are recycled.
		holder.value.setTextColor(isEnabled(position) ? valueColor : 0xFF808080);
        convertView.getLayoutParams().width = width;
		return convertView;
	}
	private View buildRow(final ViewHolder holder) {
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		holder.label = createLabel(context);
		holder.value = createValue(context);
		layout.addView(holder.label, leftWidth, LayoutParams.MATCH_PARENT);
		layout.addView(holder.value, rightWidth, LayoutParams.MATCH_PARENT);
		// Unmeasured, the sum is -2, which equals LayoutParams.WRAP_CONTENT; getView later sets
		// the row width anyway.
		layout.setLayoutParams( new AbsListView.LayoutParams(leftWidth+rightWidth,LayoutParams.WRAP_CONTENT) );
		return layout;
	}

	protected TextView createLabel(Context context) {
		TextView labelView = new TextView(context);
		labelView.setTextColor( labelColor );
		labelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, labelTextSize);
		labelView.setGravity( centerGravity );
		labelView.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
		return labelView;
	}
	protected TextView createValue(Context context) {
		TextView valueView = new TextView(context);
		valueView.setTextColor( valueColor );
		valueView.setTextSize(TypedValue.COMPLEX_UNIT_PX, valueTextSize);
		valueView.setGravity( valueGravity );
		// Right padding is doubled to leave space after the value text.
		valueView.setPadding(horizontalPadding, verticalPadding, horizontalPadding*2, verticalPadding);
		return valueView;
	}
	@Override
	public int measureContentWidth() {
		// Stores the widths as a side effect that later row building depends on, and returns their
		// sum.
		leftWidth = measureLabelWidth();
		rightWidth = measureValueWidth();
		return leftWidth + rightWidth;
	}
	protected int measureLabelWidth() {
		final int count = getCount();
		int maxWidth = 0;
		TextView view = createLabel(context);
		TextPaint paint = view.getPaint();
		for (int i=0; i<count; i++) {
			CharSequence text = getPositionLabel(i);
			// Rows without a label add nothing, so all-null labels give only the padding.
			if (text != null) {
				int width = (int) Math.ceil(Layout.getDesiredWidth(text, paint));
				if (width > maxWidth) {
					maxWidth = width;
				}
			}
		}
		return maxWidth + view.getCompoundPaddingLeft() + view.getCompoundPaddingRight();
	}

	protected int measureValueWidth() {
		final int count = getCount();
		int maxWidth = 0;
		TextView view = createValue(context);
		TextPaint paint = view.getPaint();
		
		// The header seeds the maximum, so a header wider than every value sets the column width.
		CharSequence header = headerText();
		if (header != null) {
			maxWidth = (int) Math.ceil(Layout.getDesiredWidth(header, paint));
		}
		
		for (int i=0; i<count; i++) {
			int width = (int) Math.ceil(Layout.getDesiredWidth(getLabel(i), paint));
			if (width > maxWidth) {
				maxWidth = width;
			}
		}
		// The ceiling turns 95.3 into 96 before padding is added, and minWidth only ever raises
		// the total.
		return Math.max(maxWidth + view.getCompoundPaddingLeft() + view.getCompoundPaddingRight(), minWidth());
	}
	protected int minWidth() {
		return 0;
	}
	protected CharSequence headerText() {
		return null;
	}
	/**
	 * Returning null for a row hides its label column in getView and skips it in
	 * measureLabelWidth.
	 */
	public abstract CharSequence getPositionLabel(int position);
}
