package uk.co.mironia.calculator;

import android.preference.Preference;

/**
 * Preference click handler that opens the help dialog and reports the click as handled.
 */
class ClearClickListener implements Preference.OnPreferenceClickListener {
	final CustomizationPreferences preferences;

	ClearClickListener(CustomizationPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		preferences.showHelpDialog();
		return true;
	}
}
