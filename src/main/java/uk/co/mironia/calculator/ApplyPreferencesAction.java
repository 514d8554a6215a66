package uk.co.mironia.calculator;

import uk.co.mironia.calculator.dialog.DialogAction;

/**
 * Dialog action whose positive answer starts the import permission check on the preferences.
 */
class ApplyPreferencesAction extends DialogAction {
	final CustomizationPreferences preferences;

	ApplyPreferencesAction(CustomizationPreferences prefs, int yes, int no) {
		super(yes, no);
		preferences = prefs;
	}

	@Override
	public void onPositive() {
		preferences.checkImportPermission();
	}
}
