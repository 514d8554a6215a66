/*
 * Confirmation action behind the history footer: a positive choice empties the owner's history,
 * refreshes its list, then requests a delayed dismiss.
 */
package uk.co.mironia.calculator.adapter;

import uk.co.mironia.calculator.dialog.DialogAction;

class ClearHistoryAction extends DialogAction {
	final HistoryAdapter owner;
	ClearHistoryAction(HistoryAdapter owner, int okLabel,
			int cancelLabel) {
		super(okLabel, cancelLabel);
		this.owner = owner;
	}
	@Override
	public void onPositive() {
		owner.history.clearHistory();
		owner.notifyDataSetChanged();
		owner.dismissDelayed(150);
	}
}
