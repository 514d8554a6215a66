/*
 * Runs a two-step unit conversion inside one list dialog. In the first step each unit of the
 * chosen group is listed by name. Clicking one makes it the source, and every row then shows the
 * value converted from the source into that row's unit, with the source row highlighted. Clicking
 * a converted row enters its value into the calculator, while dismiss goes back to the first step
 * or, from there, finishes with result code 60. A group with help text gets a header row at
 * position 0, which shifts every other position by one.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.List;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.dialog.AlertDialogs;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.CalculatorEngine;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.engine.DecimalCalculator;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.xml.ConversionGroup;
import uk.co.cylavik.calc.xml.Unit;

/**
 * An adapter allowing the user to choose a conversion from a list
 */
public class ConversionItemAdapter extends TwoColumnAdapter {
	// constants
	private static final CalcValue PLACEHOLDER_VALUE = DecimalCalculator.DEFAULT_INSTANCE.parse("-1.11111111111111e-100");

	private final NumberFormat formatter;

	private final CalculatorEngine calculation;

	private final List groups;

	// state
	private int groupIndex;
	private CalcValue value;
	private int fixedValueWidth = 0;

	private ConversionGroup group;
	private boolean hasHeader = false;
	private int headerOffset = 0;
	/**
	 * srcItem is null and srcIndex is -1 during the first step; in the second step they hold the
	 * source unit and its index, and a null srcItem is the test used throughout.
	 */
	private Unit srcItem;
	private int srcIndex;

	@Override
	public Object getItem(int index) {
		return getUnit(index);
	}

	// construction
	public ConversionItemAdapter(Context context, CalcEngine calculation) {
		super(context);
		this.calculation = calculation.getState();
		this.groups = calculation.getActiveConversions().getConversionGroups();
		this.formatter = ItemFormatter.createStdFormat(this.calculation.preferences);
	}

	@Override
	public void initView() {
		setBackVisible(true);
	}

	@Override
	public void loadState(Bundle state) {
		// A srcIndex of -1, which is also the default when the key is missing, makes the adapter
		// start in the first step.
		groupIndex = state.getInt("ConversionItemListAdapter.groupIndex", 0);
		group = (ConversionGroup) groups.get(groupIndex);
		hasHeader = group.getHelpText() != null;
		headerOffset = hasHeader ? 1 : 0;
		srcIndex = state.getInt("ConversionItemListAdapter.srcIndex", -1);
		if (srcIndex >= 0) {
			srcItem = group.getUnit(srcIndex);
			setTitleRes(R.string.dialog_convert_to);
		} else {
			srcItem = null;
			setTitleRes(R.string.dialog_convert_from);
		}
		value = CalcValue.fromStringOr(state.getString("ConversionItemListAdapter.value"), null);
		// A missing or error value becomes zero. Zero becomes one unless the group has an
		// offset.
		if (value == null || value.isError()) {
			value = DecimalCalculator.DEFAULT_INSTANCE.zero;
		}
		if (value.isZero() && !group.hasOffset()) {
			value = DecimalCalculator.DEFAULT_INSTANCE.one;
		}
	}

	@Override
	public int getCount() {
		return group != null ? group.getUnitCount() + headerOffset : 0;
	}

	@Override
	public CharSequence getPositionLabel(int position) {
		return position < headerOffset ? null : ItemFormatter.formatUnitSymbol(getUnit(position));
	}

	@Override
	public CharSequence getLabel(int position) {
		if (hasHeader && position == 0) {
			SpannableString text = new SpannableString(group.getHelpLabel());
			text.setSpan(new ForegroundColorSpan(0xFFFFC000), 0, text.length(), 0);
			return text;
		} else if (srcItem == null) {
			return getUnit(position).name;
		} else {
			SpannableString text = ItemFormatter.formatNumber(valueAt(position), formatter);
			// srcIndex counts units only, so headerOffset is added before comparing it with a list
			// position: with a header and source unit 2, row 3 is highlighted.
			if (position == srcIndex + headerOffset) {
				text.setSpan(new ForegroundColorSpan(0xFFFFC000), 0, text.length(), 0);
			}
			return text;
		}
	}

	@Override
	protected int minWidth() {
		return srcItem == null ? 0 : fixedValueWidth;
	}

	@Override
	protected CharSequence headerText() {
		return ItemFormatter.formatNumber(PLACEHOLDER_VALUE, formatter);
	}

	public Unit getUnit(int index) {
		// With a header, position 0 gives null and position 3 gives unit 2.
		return index < headerOffset ? null : group.getUnit(index - headerOffset);
	}

	@Override
	public void onItemClick(int position) {
		if (hasHeader && position == 0) {
			AlertDialogs.showScrollable(context, 0, group.getName(), group.getHelpText());
		} else if (srcItem == null) {
			setTitleRes(R.string.dialog_convert_to);
			srcIndex = position - headerOffset;
			srcItem = group.getUnit(srcIndex);
			// The right column width at this moment is kept, and minWidth returns it for the whole
			// second step.
			fixedValueWidth = rightWidth;
			notifyDataSetChanged();
		} else {
			calculation.enterValue(valueAt(position), false);
			cancelDialog();
		}
	}
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		// In the second step a row is disabled when its converted value is a SpecialValue; the
		// header row stays enabled so its help can still be opened.
		return srcItem == null || (hasHeader && position == 0) || !(valueAt(position) instanceof SpecialValue);
	}

	@Override
	public void dismiss() {
		if (srcItem == null) {
			if (dialog != null) {
				dialog.finishWithResult(60, null);
			}
		} else {
			setTitleRes(R.string.dialog_convert_from);
			srcItem = null;
			srcIndex = -1;
			notifyDataSetChanged();
		}
	}

	@Override
	public void saveState(Bundle state) {
		super.saveState(state);
		state.putString("ConversionItemListAdapter.value", CalcValue.serialize(value));
		state.putInt("ConversionItemListAdapter.groupIndex", groupIndex);
		// srcIndex is written only in the second step, so a restore without it starts again from
		// the first step.
		if (srcItem != null) {
			state.putInt("ConversionItemListAdapter.srcIndex", srcIndex);
		}
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);
		loadState(state);
	}

	private CalcValue valueAt(int position) {
		CalcValue result;
		// Without a source there is nothing to convert, so every row gives SpecialValue.EMPTY.
		if (srcItem == null) {
			result = SpecialValue.EMPTY;
		} else {
			Unit dstItem = getUnit(position);
			result = Unit.convert(value, srcItem, dstItem, calculation.preferences.getEngine());
		}
		return result;
	}
}
