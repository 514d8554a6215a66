/*
 * Matches View's own invalidate and requestLayout, so a View subclass satisfies it.
 */
package uk.co.mironia.calculator.display;

public interface Refreshable
{
    void invalidate();
    void requestLayout();
}
