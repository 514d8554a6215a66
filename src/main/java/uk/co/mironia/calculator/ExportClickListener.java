/*
 * A preference click listener that opens the export dialog of CustomizationPreferences and returns
 * true to mark the click handled.
 */
package uk.co.mironia.calculator;

import android.preference.Preference;

class ExportClickListener implements Preference.OnPreferenceClickListener {
	final CustomizationPreferences preferences;

	ExportClickListener(CustomizationPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		preferences.showExportDialog();
		return true;
	}
}
