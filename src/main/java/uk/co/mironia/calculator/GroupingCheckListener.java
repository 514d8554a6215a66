/*
 * Sets the digit grouping mode to THREE, FOUR or INDIAN when one of the three grouping buttons is
 * checked. The current decimal point and grouping separator are passed back unchanged, so only the
 * mode changes.
 */
package uk.co.mironia.calculator;

import android.widget.CompoundButton;

import uk.co.cylavik.calc.DigitGroupingMode;

class GroupingCheckListener implements CompoundButton.OnCheckedChangeListener {
    final DisplayFormatPreference preference;

    GroupingCheckListener(final DisplayFormatPreference preference) {
        this.preference = preference;
    }

    // If the checkbox is being checked, change the
    // DigitGroupingMode.
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Any positive updateDepth marks a change the preference is making itself, which must not
        // feed back into selectSeparators.
        if (preference.updateDepth > 0) {
            // Updating
            return;
        }
        if (!isChecked) {
            // If unchecking, ignore
            return;
        }
        // Buttons are matched by identity, so a button that matches none of the three changes
        // nothing.
        if (buttonView == preference.groupingThree) {
            preference.selectSeparators(preference.decimalPoint, preference.digitGrouping, DigitGroupingMode.THREE);
        }
        if (buttonView == preference.groupingFour) {
            preference.selectSeparators(preference.decimalPoint, preference.digitGrouping, DigitGroupingMode.FOUR);
        }
        if (buttonView == preference.groupingIndian) {
            preference.selectSeparators(preference.decimalPoint, preference.digitGrouping, DigitGroupingMode.INDIAN);
        }
    }

}
