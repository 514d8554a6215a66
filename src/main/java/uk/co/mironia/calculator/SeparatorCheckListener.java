package uk.co.mironia.calculator;

import android.widget.CompoundButton;

import uk.co.cylavik.calc.Separator;

/**
 * Handles the separator radio buttons and keeps the decimal point and the grouping separator
 * different.
 */
class SeparatorCheckListener implements CompoundButton.OnCheckedChangeListener {
    final DisplayFormatPreference preference;

    SeparatorCheckListener(final DisplayFormatPreference preference) {
        this.preference = preference;
    }

    // If the checkbox is being checked, change the
    // Separator.
    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // While the preference sets the buttons itself, reacting here would apply the format
        // again.
        if (preference.updateDepth > 0) {
            // Updating
            return;
        }
        // Checking one button unchecks another; only the checked one acts, so selectSeparators runs
        // once.
        if (!isChecked) {
            // If unchecking, ignore
            return;
        }
        Separator newDecimalPoint = preference.decimalPoint;
        Separator newDigitGrouping = preference.digitGrouping;
        // Keep the decimal point and the grouping separator different
        if (buttonView == preference.decimalPointDot) {
            newDecimalPoint = Separator.DOT;
            if (newDigitGrouping == Separator.DOT) {
                newDigitGrouping = Separator.COMMA;
            }
        }
        if (buttonView == preference.decimalPointComma) {
            newDecimalPoint = Separator.COMMA;
            if (newDigitGrouping == Separator.COMMA) {
                newDigitGrouping = Separator.DOT;
            }
        }
        // Comma grouping picks whichever of dot and comma is not the decimal point. For example, a
        // decimal comma gives dot grouping.
        if (buttonView == preference.groupingComma) {
            if (newDecimalPoint == Separator.DOT) {
                newDigitGrouping = Separator.COMMA;
            } else {
                newDigitGrouping = Separator.DOT;
            }
        }
        if (buttonView == preference.groupingSpace) {
            newDigitGrouping = Separator.SPACE;
        }
        if (buttonView == preference.groupingNone) {
            newDigitGrouping = Separator.NONE;
        }
        // Apply the change
        preference.selectSeparators(newDecimalPoint, newDigitGrouping, preference.digitGroupingMode);
    }

}
