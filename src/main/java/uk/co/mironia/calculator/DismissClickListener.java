/*
 * A dialog result listener that dismisses the dialog for any result code; onResult never reads the
 * stored preferences.
 */
package uk.co.mironia.calculator;

import android.app.Dialog;

import uk.co.mironia.calculator.dialog.ResultListener;

class DismissClickListener implements ResultListener {
	final CustomizationPreferences preferences;

	DismissClickListener(CustomizationPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public void onResult(Dialog dialog, int result) {
		dialog.dismiss();
	}
}
