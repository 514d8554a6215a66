/*
 * Makes the two CalcButtons for one keypad cell and links each to the other through setPair, so a
 * handler given either button can reach its partner.
 */
package uk.co.mironia.calculator.keypad;

import android.content.Context;

class KeyPair {
    final CalcButton bottomButton;
    final CalcButton topButton;

    KeyPair(Context context) {
        bottomButton = new CalcButton(context);
        topButton = new CalcButton(context);
        bottomButton.setPair(topButton);
        topButton.setPair(bottomButton);
    }
}
