package uk.co.cylavik.engine;

/**
 * Plain holder of view mode flags. Repeat is marked active by default.
 */
public class ViewSettings {
    public int stackDepth;
    public int bracketDepth;
    public boolean hyp;
    public boolean shift;
    public boolean memoryFilled;
    public boolean repeatActive = true;
}
