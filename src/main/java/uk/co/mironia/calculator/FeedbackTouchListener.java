package uk.co.mironia.calculator;

import android.view.MotionEvent;
import android.view.View;

class FeedbackTouchListener implements View.OnTouchListener {
    final FeedbackPreference preference;

    FeedbackTouchListener(final FeedbackPreference preference) {
        this.preference = preference;
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motionEvent) {
        // Each new press plays the key feedback. Returning false leaves the view's own click
        // and long-click handling running.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            preference.playFeedback(false);
        }
        return false;
    }
}
