/*
 * Confirmation dialog action for resetting customizations; only onPositive is overridden here.
 */
package uk.co.mironia.calculator;

import uk.co.mironia.calculator.dialog.DialogAction;

/**
 * Dialog action whose positive answer resets the customization data.
 */
class ResetConfirmAction  extends DialogAction {
	final CustomizationPreferences preferences;

	ResetConfirmAction(CustomizationPreferences prefs, int yes, int no) {
		super(yes, no);
		preferences = prefs;
	}

	@Override
	public void onPositive() {
		preferences.resetData();
	}
}
