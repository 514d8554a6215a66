/*
 * Maps a newly checked style button of a DisplayFormatPreference to DisplayStyle LCD, DOT or STD
 * and passes it to selectStyle. Changes that arrive while updateDepth is above zero are ignored,
 * and so are views that match none of the three buttons.
 */
package uk.co.mironia.calculator;

import android.widget.CompoundButton;

import uk.co.mironia.calculator.display.DisplayStyle;

class DisplayStyleCheckListener implements CompoundButton.OnCheckedChangeListener {
	final DisplayFormatPreference preference;

	DisplayStyleCheckListener(DisplayFormatPreference preference) {
		this.preference = preference;
	}

	@Override
	public void onCheckedChanged(CompoundButton view, boolean isChecked) {
		// only respond if the view is being checked
		if (preference.updateDepth <= 0 && isChecked) {
			if (view == preference.styleLcd) {
				preference.selectStyle(DisplayStyle.LCD);
			}
			if (view == preference.styleDot) {
				preference.selectStyle(DisplayStyle.DOT);
			}
			if (view == preference.styleStd) {
				preference.selectStyle(DisplayStyle.STD);
			}
		}
	}
}
