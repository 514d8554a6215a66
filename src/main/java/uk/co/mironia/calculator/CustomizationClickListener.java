package uk.co.mironia.calculator;

import android.content.Intent;
import android.preference.Preference;

/**
 * Click listener used by the "Customization" preference item.  Launches the customization preferences screen.
 */
class CustomizationClickListener implements Preference.OnPreferenceClickListener
{
	final MyPreferences preferences;

	CustomizationClickListener(MyPreferences preferences)
	{
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceClick(Preference preference)
	{
		// MyPreferences serves as the Context that starts the customization screen.
		Intent intent = new Intent(preferences, CustomizationPreferences.class);
		// Sends the current fullScreen flag under the "full-screen" key, which must match the key
		// the receiving screen reads.
		intent.putExtra("full-screen", preferences.fullScreen);
		preferences.startActivity(intent);
		return true;
	}
}
