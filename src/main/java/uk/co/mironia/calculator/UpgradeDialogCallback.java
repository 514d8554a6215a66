/*
 * Handles a dialog's result, which is compared against a string resource id: the upgrade result
 * opens the store link, and any other result cancels the dialog.
 */
package uk.co.mironia.calculator;

import android.app.Dialog;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.dialog.ResultListener;

class UpgradeDialogCallback implements ResultListener {

	final CalculatorActivity activity;

	UpgradeDialogCallback(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onResult(Dialog dialog, int resultId) {
		if (resultId == R.string.menu_upgrade) {
			activity.openStoreLink();
		} else {
			dialog.cancel();
		}
	}
}
