/*
 * A preference click listener that opens the import dialog of CustomizationPreferences and returns
 * true to mark the click handled.
 */
package uk.co.mironia.calculator;

import android.preference.Preference;

class ImportClickListener implements Preference.OnPreferenceClickListener {
	final CustomizationPreferences preferences;

	ImportClickListener(CustomizationPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		preferences.showImportDialog();
		return true;
	}
}
