package uk.co.mironia.calculator.display;

/**
 * Notified when a drag of the RPN stack display starts and ends.
 */
public interface DisplayDragListener
{
    /**
     * DisplayView calls this once an RPN touch moves past the touch slop.
     */
    void onDragStarted();
    void onDragEnded();
}
