/*
 * Turns a checked sound option of FeedbackPreference into a sound mode: the system option gives 0,
 * disabled gives 1 and enabled gives 2.
 */
package uk.co.mironia.calculator;

import android.widget.CompoundButton;

class FeedbackCheckListener implements CompoundButton.OnCheckedChangeListener {
    final FeedbackPreference preference;

    FeedbackCheckListener(final FeedbackPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
        // Changes the preference makes while updating are skipped, as is the uncheck from the
        // button losing its selection, so each choice sets the mode once.
        if (preference.updating) {
            return;
        }
        if (!isChecked) {
            return;
        }
        if (buttonView == preference.systemSound) {
            preference.setSoundMode(0);
        }
        if (buttonView == preference.enabledSound) {
            preference.setSoundMode(2);
        }
        if (buttonView == preference.disabledSound) {
            preference.setSoundMode(1);
        }
    }

}
