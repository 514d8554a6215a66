package uk.co.mironia.calculator.compat;

/**
 * Receiver side of a text drag. Only acceptsDrag and onDrop must be implemented, and the other
 * hooks do nothing by default.
 */
public abstract class DragCallback {
    /**
     * @return Whether this component accepts the drag data.
     */
    public abstract boolean acceptsDrag();

    public void onDragEntered() {
    }

    /**
     * The coordinates are relative to the view that has the listener.
     */
    public void onDragLocation(float x, float y) {
    }

    public void onDragExited() {
    }

    /**
     * @param textData The text value.
     * @param x Drop location x coordinate
     * @param y Drop location y coordinate
     * @return Whether the drop was handled
     */
    public abstract boolean onDrop(String textData, float x, float y);

    public void onDragEnded(boolean result) {
    }
}
