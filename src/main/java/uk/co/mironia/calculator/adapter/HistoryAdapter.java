/*
 * Shows the calculator's history as numbered rows formatted with the engine's standard number
 * format. Tapping an entry recalls it into the engine and cancels the dialog; special values are
 * shown grey and cannot be picked. The footer offers clearing all history through a confirmation
 * dialog whose action refreshes this adapter.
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

public class HistoryAdapter extends TwoColumnAdapter {

	/**
	 * Package-visible so ClearHistoryAction can clear it.
	 */
	final CalculatorEngine history;
	private final NumberFormat format;

	public HistoryAdapter(Context context, CalcEngine engine) {
		super(context);
		history = engine.getState();
		format = ItemFormatter.createStdFormat( engine.getModeManager() );
	}
	@Override
	public void initView() {
		setTitleRes( R.string.dialog_history );
	}
	@Override
	public int getCount() {
		return history.getHistorySize();
	}
	@Override
	public CharSequence getPositionLabel(int position) {
		return Integer.toString(position + 1);
	}
	@Override
	public CharSequence getLabel(int position) {
		return ItemFormatter.formatNumber( getEntry(position), format);
	}
	public CalcValue getEntry(int position) {
		return history.getHistoryItem(position);
	}
	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}
	@Override
	public void onItemClick(int position) {
		history.recallHistory(position);
		cancelDialog();
	}
	/**
	 * False because rows holding a SpecialValue are disabled; isEnabled decides per row.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	@Override
	public boolean isEnabled(int position) {
		Object entry = getEntry(position);
		return !(entry instanceof SpecialValue);
	}
	@Override
	public CharSequence getFooterText() {
		// An empty history yields null rather than the clear-all text.
		return history.getHistorySize() == 0 ? null : context.getText( R.string.dialog_clear_all ); 
	}
	@Override
	public void onFooterClick() {
		AlertDialogs.showWithAction(context, 
				android.R.drawable.ic_dialog_alert, 
				R.string.app_name,
				context.getText( R.string.dialog_clear_history_prompt ), 
				new ClearHistoryAction(this, 
						android.R.string.ok, android.R.string.cancel ));
	}
}
