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
        // Stores the user's toggle, but not a change the preference makes itself.
        preference.setLongClickEnabled(isChecked);
    }
}
