/*
 * Shows the constants of one group, chosen by the index in the Bundle passed to loadState; each
 * row pairs an italic symbol with the constant's name, value and units. Clicking a constant shows
 * its value in the calculator and cancels the dialog, while dismiss finishes the dialog with
 * result code 70 instead. The group index is stored by saveState and comes back through
 * restoreState, which reuses loadState.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.CalculatorEngine;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.xml.Constant;
import uk.co.cylavik.calc.xml.ConstantGroup;

public class ConstantPickerAdapter extends TwoColumnAdapter {
	// constants
	private final NumberFormat formatter;

	private final CalculatorEngine calculation;

	private final List groups;

	// state
	private int groupIndex;
	private ConstantGroup currentGroup;

	@Override
	public Object getItem(int index) {
		return getConstant(index);
	}

	// construction
	public ConstantPickerAdapter(Context context, CalcEngine calculation) {
		super(context);
		this.calculation = calculation.getState();
		this.groups = calculation.getActiveConstants().getConstantGroups();
		this.formatter = ItemFormatter.createStdFormat(this.calculation.preferences);
	}

	@Override
	public void initView() {
		setBackVisible(true);
	}

	@Override
	public void loadState(Bundle state) {
		groupIndex = state.getInt("ConstantItemListAdapter.groupIndex", 0);
		// A missing index selects group 0; an index outside the list makes List.get throw.
		currentGroup = (ConstantGroup) groups.get(groupIndex);
		setTitleText(currentGroup.getName());
	}

	@Override
	public int getCount() {
		// The list stays empty until loadState has picked a group.
		return currentGroup != null ? currentGroup.getConstantCount() : 0;
	}

	@Override
	public CharSequence getPositionLabel(int position) {
		return ItemFormatter.formatConstantSymbol(getConstant(position));
	}
	@Override
	public CharSequence getLabel(int position) {
		return ItemFormatter.formatConstantEntry(getConstant(position), formatter);
	}

	public Constant getConstant(int index) {
		return currentGroup.getConstant(index);
	}

	@Override
	public void onItemClick(int position) {
		calculation.showValue(getConstant(position).value);
		cancelDialog();
	}

	@Override
	public void dismiss() {
		// This overrides the base class's plain cancel: the dialog finishes with result code 70
		// and no data.
		if (dialog != null) {
			dialog.finishWithResult(70, null);
		}
	}

	// State
	@Override
	public void saveState(Bundle state) {
		super.saveState(state);
		state.putInt("ConstantItemListAdapter.groupIndex", groupIndex);
	}

	@Override
	public void restoreState(Bundle state) {
		super.restoreState(state);
		loadState(state);
	}
}
