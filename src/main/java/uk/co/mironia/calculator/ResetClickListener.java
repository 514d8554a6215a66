/*
 * A preference click listener that opens the reset dialog of CustomizationPreferences and returns
 * true to mark the click handled.
 */
package uk.co.mironia.calculator;

import android.preference.Preference;

class ResetClickListener implements Preference.OnPreferenceClickListener {
	final CustomizationPreferences preferences;

	ResetClickListener(CustomizationPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		preferences.showResetDialog();
		return true;
	}
}
