/*
 * Confirmation dialog action for importing customizations; yes and no are handed to DialogAction
 * unchanged, and only the positive answer is overridden.
 */
package uk.co.mironia.calculator;

import uk.co.mironia.calculator.dialog.DialogAction;

/**
 * Dialog action whose positive answer starts the import permission check on the preferences.
 */
class ImportConfirmAction extends DialogAction {
	final CustomizationPreferences preferences;

	ImportConfirmAction(CustomizationPreferences prefs, int yes, int no) {
		super(yes, no);
		preferences = prefs;
	}

	@Override
	public void onPositive() {
		preferences.checkImportPermission();
	}
}
