/*
 * Posted by CalcButton.flashPressed to end a flash: it clears a flat button's pressed flag,
 * returns a background to the plain enabled state, and then redraws the button.
 */
package uk.co.mironia.calculator.keypad;

import android.graphics.drawable.Drawable;

class PressResetTask implements Runnable {
    final CalcButton button;

    PressResetTask(CalcButton button) {
        this.button = button;
    }

    @Override
    public void run() {
        button.pressed = false;
        Drawable bg = button.getBackground();
        if (bg != null) {
            // Enabled but no longer pressed
            bg.setState(new int[] {android.R.attr.state_enabled});
        }
        button.invalidate();
    }
}
