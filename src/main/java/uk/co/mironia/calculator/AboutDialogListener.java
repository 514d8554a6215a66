/*
 * Result listener for the about dialog: the upgrade choice sends the user to the store page
 * through the activity, and any other result just dismisses the dialog.
 */
package uk.co.mironia.calculator;

import android.app.Dialog;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.dialog.ResultListener;

class AboutDialogListener implements ResultListener {

	final CalculatorActivity activity;

	AboutDialogListener(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Dialog dialog, int resultId) {
		// Only the upgrade choice opens the upgrade. Any other result cancels the dialog.
		if (resultId == R.string.menu_upgrade) {
			activity.openStoreLink();
		} else {
			dialog.cancel();
		}
	}
}
