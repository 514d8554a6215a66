/*
 * Confirmation dialog action for exporting customizations; yes and no are handed to DialogAction
 * unchanged, and only the positive answer is overridden.
 */
package uk.co.mironia.calculator;

import uk.co.mironia.calculator.dialog.DialogAction;

/**
 * Dialog action whose positive answer starts the export permission check on the preferences.
 */
class ExportConfirmAction extends DialogAction {
	final CustomizationPreferences preferences;

	ExportConfirmAction(CustomizationPreferences prefs, int yes, int no) {
		super(yes, no);
		preferences = prefs;
	}

	@Override
	public void onPositive() {
		preferences.checkExportPermission();
	}
}
