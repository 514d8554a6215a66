/*
 * Acts on the button chosen in the dialog that reports a found Plus package. Launch starts the
 * stored intent, uninstall defers to the activity, and any other action turns the dialog off for
 * the future.
 */
package uk.co.mironia.calculator;

import android.app.Dialog;
import android.content.Intent;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.dialog.AlertDialogs;
import uk.co.mironia.calculator.dialog.FoundPlusListener;

class PlusDialogCallback implements FoundPlusListener {

	final CalculatorActivity activity;

	final Intent intent;

	PlusDialogCallback(CalculatorActivity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void onFoundPlusAction(Dialog dialog, int action) {
		if (action == R.id.launch) {
			// A false return means the launch failed, so an alert reports it.
			if (!activity.launchIntent(intent)) {
				AlertDialogs.show(activity, android.R.drawable.ic_dialog_alert, R.string.app_name, activity.getText(R.string.plus_found_launch_failed));
			}
		} else if (action == R.id.uninstall) {
			activity.uninstall();
		} else {
			// Writing false to showPlusDialog and committing it comes before the cancel.
			activity.settings.putBoolean("showPlusDialog", false).commit();
			dialog.cancel();
		}
	}
}
