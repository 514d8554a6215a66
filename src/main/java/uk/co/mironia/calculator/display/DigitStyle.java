/*
 * Three digit styles that the display view gets and sets.
 */
package uk.co.mironia.calculator.display;

import androidx.annotation.Keep;

@Keep
public enum DigitStyle {
  LCD, DOT, STD;
}
