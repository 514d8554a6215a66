package uk.co.cylavik.engine;

/**
 * Plain holder of view mode flags. The display is shown by default.
 */
public class ViewSettings {
    public int radix;
    public int angleUnit;
    public boolean inverse;
    public boolean hyperbolic;
    public boolean shift;
    public boolean showDisplay = true;
}
