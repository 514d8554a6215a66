/*
 * Click listener for the help preference entry: opens the help dialog and returns true, so the
 * preference framework does no further handling of the click.
 */
package uk.co.mironia.calculator;

import android.preference.Preference;

/**
 * Preference click handler that opens the help dialog and reports the click as handled.
 */
class HelpClickListener implements Preference.OnPreferenceClickListener {
	final CustomizationPreferences preferences;

	HelpClickListener(CustomizationPreferences preferences) {
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference pref) {
		preferences.showHelpDialog();
		return true;
	}
}
