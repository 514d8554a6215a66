package uk.co.mironia.calculator;

import android.view.View;

class FeedbackLongClickListener implements View.OnLongClickListener {
    final FeedbackPreference preference;

    FeedbackLongClickListener(final FeedbackPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onLongClick(final View view) {
        // Plays the long-press feedback. Returning true consumes the long click, so no
        // click follows it.
        preference.playFeedback(true);
        return true;
    }
}
