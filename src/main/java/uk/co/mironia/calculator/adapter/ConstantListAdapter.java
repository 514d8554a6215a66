/*
 * Lists the active constant groups, numbered from 1, as the first step of choosing a constant.
 * Clicking a group finishes the dialog with result code 71 and puts the group's index in a Bundle,
 * under the key that ConstantPickerAdapter reads in loadState.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import uk.co.mironia.RealCalc.R;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.calc.xml.ConstantGroup;

public class ConstantListAdapter extends TwoColumnAdapter {
	private final List items;

	@Override
	public Object getItem(int index) {
		return getGroup(index);
	}

	// construction
	public ConstantListAdapter(Context context, CalcEngine calculation) {
		super(context);
		items = calculation.getActiveConstants().getConstantGroups();
	}

	@Override
	public void initView() {
		setTitleRes(R.string.dialog_constants);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public CharSequence getPositionLabel(int position) {
		return Integer.toString(position + 1);
	}

	@Override
	public CharSequence getLabel(int position) {
		return getGroup(position).getName();
	}

	public ConstantGroup getGroup(int index) {
		return (ConstantGroup) items.get(index);
	}

	@Override
	public void onItemClick(int position) {
		Bundle data = new Bundle();
		data.putInt("ConstantItemListAdapter.groupIndex", position);

		// When no dialog is attached, the click does nothing.
		if (dialog != null) {
			dialog.finishWithResult(71, data);
		}
	}
}
