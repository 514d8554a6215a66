package uk.co.mironia.calculator;

import android.preference.Preference;

import uk.co.cylavik.calc.CalcType;

/**
 * Preference change listener used for changing the calculator mode
 */
class CalcModeChangeListener implements Preference.OnPreferenceChangeListener
{
	final MyPreferences preferences;

	CalcModeChangeListener(MyPreferences preferences)
	{
		this.preferences = preferences;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue)
	{
		// Non-String values and names that are not CalcType constants are ignored rather than
		// applied.
		if (newValue instanceof String)
		{
			try
			{
				CalcType calcType = CalcType.valueOf((String)newValue);
				preferences.applyCalcType(calcType);
			}
			catch (IllegalArgumentException ex)
			{
				// unknown mode name - ignore it
			}
		}
		// Returns true even when nothing was applied, so the preference still stores the new
		// value.
		return true;

	}
}
