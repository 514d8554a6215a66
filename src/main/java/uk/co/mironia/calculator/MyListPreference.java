/*
 * List preference whose summary is a format string filled with the current entry's label; for
 * example, "Mode: %s" with the entry "Radians" reads "Mode: Radians". Its dialogs are registered
 * with WindowTracker.
 */
package uk.co.mironia.calculator;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Locale;

public class MyListPreference extends ListPreference {
	
	public MyListPreference(Context context) {
		super(context);
	}
	
	public MyListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setValue(String value) {
		// save the value
		super.setValue(value);
		// update the summary
		notifyChanged();
	}
	
	@Override
	public CharSequence getSummary() {
		// format the summary with the current entry
		CharSequence rawSummary = super.getSummary();
		CharSequence currentEntry = getEntry();
		CharSequence newSummary = rawSummary;
		// If either part is missing, the raw summary is returned unformatted.
		if ( rawSummary != null && currentEntry != null )
			newSummary = String.format(Locale.US, rawSummary.toString(), currentEntry);
		return newSummary;
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		WindowTracker.pushDialog(getDialog());
	}
}
