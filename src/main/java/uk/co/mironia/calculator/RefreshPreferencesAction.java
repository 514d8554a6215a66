package uk.co.mironia.calculator;

import uk.co.mironia.calculator.dialog.DialogAction;

/**
 * Dialog action whose positive answer resets the customization data.
 */
class RefreshPreferencesAction  extends DialogAction {
	final CustomizationPreferences preferences;

	RefreshPreferencesAction(CustomizationPreferences prefs, int yes, int no) {
		super(yes, no);
		preferences = prefs;
	}

	@Override
	public void onPositive() {
		preferences.resetData();
	}
}
