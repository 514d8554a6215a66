/*
 * Turns a newly checked digits button of a DisplayFormatPreference into a digit count of 10 or 12
 * for selectDigits, and ignores changes while the preference's updateDepth is above zero.
 */
package uk.co.mironia.calculator;

import android.widget.CompoundButton;

class DigitsCheckListener implements CompoundButton.OnCheckedChangeListener {
	final DisplayFormatPreference preference;

	DigitsCheckListener(DisplayFormatPreference preference) {
		this.preference = preference;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// only respond if the view is being checked
		if (preference.updateDepth <= 0 && isChecked) {
			if (view == preference.digits10) {
				preference.selectDigits(10);
			}
			if (view == preference.digits12) {
				preference.selectDigits(12);
			}
		}
	}
}
