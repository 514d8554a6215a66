/*
 * Raises text by half the ascent and shrinks it to 75%.
 */
package uk.co.mironia.calculator.dialog;

public class SuperscriptShiftSpan extends ScriptShiftSpan
{
    public SuperscriptShiftSpan()
    {
        super( 0.75f, -0.5f );
    }
}
