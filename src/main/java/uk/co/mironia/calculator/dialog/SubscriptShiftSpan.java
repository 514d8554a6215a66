/*
 * Lowers text by a fifth of the ascent and shrinks it to 75%.
 */
package uk.co.mironia.calculator.dialog;

public class SubscriptShiftSpan extends ScriptShiftSpan
{
    public SubscriptShiftSpan()
    {
        super( 0.75f, 0.2f );
    }
}
