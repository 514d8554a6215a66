package uk.co.mironia.calculator.adapter;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import uk.co.mironia.RealCalc.R;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.CalculatorEngine;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.calc.xml.ConversionGroup;

/**
 * Lists conversion groups. When showAll is false, groups that have an inverse are hidden.
 * Positions are then mapped back to indices in the full list.
 */
public class ConversionGroupAdapter extends TwoColumnAdapter {
	private final CalculatorEngine calculation;

	private final List groups;
	private final int[] visibleIndices;
	private final int visibleCount;

	@Override
	public Object getItem(int position) {
		return getGroup(position);
	}

	// construction
	public ConversionGroupAdapter(Context context, CalcEngine calculation, boolean showAll) {
		super(context);
		this.calculation = calculation.getState();
		groups = calculation.getActiveConversions().getConversionGroups();
		visibleIndices = new int[groups.size()];
		int ix = 0;

		// Visible indices are packed at the front of the array. For example, with 4 groups where
		// groups 1 and 3 have an inverse and showAll is false, the array starts 0, 2 and
		// visibleCount is 2.
		for (int i = 0; i < visibleIndices.length; ++i) {
			if (showAll || !((ConversionGroup) groups.get(i)).hasInverse()) {
				visibleIndices[ix++] = i;
			}
		}
		visibleCount = ix;
	}

	@Override
	public void initView() {
		setTitleRes(R.string.dialog_convert);
	}

	@Override
	public int getCount() {
		return visibleCount;
	}

	@Override
	public CharSequence getPositionLabel(int position) {
		return Integer.toString(position + 1);
	}

	@Override
	public CharSequence getLabel(int position) {
		return getGroup(position).getName();
	}

	public ConversionGroup getGroup(int index) {
		return (ConversionGroup) groups.get(visibleIndices[index]);
	}

	@Override
	public void onItemClick(int position) {
		Bundle data = new Bundle();
		CalcValue value = calculation.getResult();
		data.putString("ConversionItemListAdapter.value", CalcValue.serialize(value));
		// The index stored is the one in the full list, not the visible position, because
		// ConversionItemAdapter indexes the full list.
		data.putInt("ConversionItemListAdapter.groupIndex", visibleIndices[position]);

		if (dialog != null) {
			dialog.finishWithResult(61, data);
		}
	}
}
