/*
 * Lists RPN stack levels, mapping each list position to level count-1-position so level 0 lands in
 * the last row, and requests bottom-up stacking. Labels come from the register names of the
 * current RPN style; tapping a non-special level shows its value and cancels the dialog.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;

import uk.co.mironia.RealCalc.R;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.RpnStyle;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.RpnKeyHandler;

public class StackAdapter extends TwoColumnAdapter {
	private final RpnKeyHandler stack;
	private final NumberFormat format;
	private final RpnStyle rpnStyle;

	public StackAdapter(Context context, CalcEngine engine) {
		super(context);
		// Throws ClassCastException unless the engine's state is an RpnKeyHandler.
		stack = (RpnKeyHandler) engine.getState();
		format = ItemFormatter.createStdFormat( engine.getModeManager() );
		rpnStyle = engine.getModeManager().getRpnStyle();
	}

	@Override
	public void initView() {
		setTitleRes(R.string.dialog_stack);
	}
	@Override
	public boolean isStackFromBottom() {
		return true;
	}
	@Override
	public int getCount() {
		return stack.getStackSize();
	}
	@Override
	public CharSequence getPositionLabel(int position) {
		// With 4 levels, position 0 maps to level 3 and position 3 to level 0.
		return RpnStyle.getRegisterLabel(getCount()-1 - position, rpnStyle);
	}
	@Override
	public CharSequence getLabel(int position) {
		int index = getCount()-1 - position;
        // Text comes from a level-specific value obtained through the shared format rather than
        // from getDisplayEntry.
        return ItemFormatter.formatNumber( stack.getFormatterForLevel(index, format), format);
	}
	public CalcValue getStackItem(int position) {
		int index = getCount()-1 - position;
		return stack.getDisplayEntry(index);
	}
	@Override
	public Object getItem(int position) {
		return getStackItem(position);
	}
	@Override
	public void onItemClick(int position) {
		stack.showValue(getStackItem(position));
		cancelDialog();
	}
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		return !(getStackItem(position) instanceof SpecialValue);
	}
	
}
