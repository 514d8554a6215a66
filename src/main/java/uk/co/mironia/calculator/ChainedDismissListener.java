/*
 * When a dialog closes, opens the follow-up dialog named by the result dialog's result code,
 * handing its result data to the activity, or clears that data when there is no follow-up.
 */
package uk.co.mironia.calculator;

import android.content.DialogInterface;

import uk.co.mironia.calculator.dialog.BaseDialog;

class ChainedDismissListener implements DialogInterface.OnDismissListener {

	final CalculatorActivity activity;

	final BaseDialog resultDialog;

	ChainedDismissListener(CalculatorActivity activity, BaseDialog resultDialog) {
		this.activity = activity;
		this.resultDialog = resultDialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		int id = resultDialog.getResultCode();
		// A negative result code means no follow-up dialog was chosen.
		if (id >= 0) {
			// Show the queued ID
			activity.dialogState = resultDialog.getResultData();
			activity.showDialog(id);
		} else {
			activity.dialogState = null;
		}
	}
}
