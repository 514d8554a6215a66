package uk.co.mironia.calculator;

import android.widget.CompoundButton;

class FeedbackToggleListener implements CompoundButton.OnCheckedChangeListener {
    final FeedbackPreference preference;

    FeedbackToggleListener(final FeedbackPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {
        if (preference.updating) {
            return;
        }
        // Plays feedback on every user toggle, on or off, but not while the preference updates
        // itself.
        preference.playFeedback(isChecked);
    }
}
