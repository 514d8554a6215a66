/*
 * Seek bar listener for the vibration length preference: each progress change, whether from the
 * user or not, sets the length in 5 ms steps, except while the preference's updating flag is set.
 */
package uk.co.mironia.calculator;

import android.widget.SeekBar;

class FeedbackSeekListener implements SeekBar.OnSeekBarChangeListener {
    final FeedbackPreference preference;

    FeedbackSeekListener(final FeedbackPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        if (preference.updating) {
            return;
        }
        // Each step of the bar is 5 ms.
        preference.setVibrateLength(progress * 5);
    }

    @Override
    public void onStartTrackingTouch(final SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(final SeekBar seekBar) {
    }
}
