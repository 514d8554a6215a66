/*
 * Lists memory slots for storing or recalling, chosen by the mode given at construction. Store
 * mode enables every row and writes the current result to the tapped slot; recall mode disables
 * special values and recalls the tapped slot. The footer clears all memory after confirmation.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.dialog.AlertDialogs;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.CalculatorEngine;

public class MemoryAdapter extends TwoColumnAdapter {

	/**
	 * Package-visible so ClearMemoryAction can clear it.
	 */
	final CalculatorEngine memory;
	private final NumberFormat format;
	// 1 = store into memory, otherwise recall from memory
	private final int mode;

	public MemoryAdapter(Context context, CalcEngine engine, int mode) {
		super(context);
		memory = engine.getState();
		this.mode = mode;
		format = ItemFormatter.createStdFormat( engine.getModeManager() );
	}
	@Override
	public void initView() {
		if (mode == 1) {
			setTitleRes( R.string.dialog_store );
		} else {
			setTitleRes( R.string.dialog_recall );
		}
	}
	@Override
	public int getCount() {
		return memory.getMemorySize();
	}
	@Override
	public CharSequence getPositionLabel(int position) {
		// Slot 0 is labelled "M" and later slots by their own index, so positions 0, 1, 2 show M,
		// 1, 2.
		return position == 0 ? "M" : Integer.toString(position);
	}
	@Override
	public CharSequence getLabel(int position) {
		return ItemFormatter.formatNumber( getSlot(position), format);
	}
	public CalcValue getSlot(int position) {
		return memory.getMemoryItem(position);
	}
	@Override
	public Object getItem(int position) {
		return getSlot(position);
	}
	@Override
	public void onItemClick(int position) {
		if (mode == 1) {
			// Only a result that is not an error is written. The dialog is dismissed after a delay
			// either way, while recall cancels it at once.
			if (!memory.getResult().isError()) {
				memory.setMemoryItem(position, memory.getResult());
				notifyDataSetChanged();
			}
			dismissDelayed(150);
		} else {
			memory.recallMemory(position);
			cancelDialog();
		}
	}
	/**
	 * Only store mode treats every row as enabled; recall mode checks rows one by one.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return mode == 1;
	}
	@Override
	public boolean isEnabled(int position) {
		// In store mode even a slot holding a SpecialValue is a target to overwrite.
		return mode == 1 || !(getSlot(position) instanceof SpecialValue);
	}
	@Override
	public CharSequence getFooterText() {
		// Unlike the history list, the text is returned even when memory is empty; enabling is
		// left to isFooterEnabled.
		return context.getText( R.string.dialog_clear_all ); 
	}
	@Override
	public boolean isFooterEnabled() {
		// The footer button is enabled only while the state reports memory values.
		return memory.hasMemoryValues();
	}
	@Override
	public void onFooterClick() {
		AlertDialogs.showWithAction(context, android.R.drawable.ic_dialog_alert, R.string.app_name,
				context.getText( R.string.dialog_clear_memory_prompt ), 
				new ClearMemoryAction(this, 
						android.R.string.ok,android.R.string.cancel ));
	}

}
