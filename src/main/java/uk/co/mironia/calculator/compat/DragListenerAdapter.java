/*
 * Turns platform drag events into calls on a DragCallback. It accepts only plain-text drags that
 * come from outside the app, and on a drop it passes the first clip item's text to the callback.
 * The value each case returns is what the view reports to the platform for that event.
 */
package uk.co.mironia.calculator.compat;

import android.content.ClipData;
import android.content.ClipDescription;
import android.view.DragEvent;
import android.view.View;

final class DragListenerAdapter implements View.OnDragListener {
    final DragCallback callback;

    DragListenerAdapter(DragCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns null unless the drag declares plain text and carries at least one item, and only the
     * first item is read.
     */
    private String getDragText(DragEvent event) {
        ClipDescription dragDescription = event.getClipDescription();
        if (dragDescription != null && dragDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
            ClipData clipData = event.getClipData();
            if (clipData != null && clipData.getItemCount() > 0) {
                // An item holding a link or an intent has no text, and the drop is ignored.
                CharSequence text = clipData.getItemAt(0).getText();
                return text != null ? text.toString() : null;
            }
        }
        return null;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        boolean result = false;
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:
                // Drags that this app starts carry a LocalDragState as local state, so they are
                // refused here. Returning false for DRAG_STARTED means the view gets no further
                // events for that drag.
                if (!(event.getLocalState() instanceof LocalDragState)) {
                    ClipDescription dragDescription = event.getClipDescription();
                    if (dragDescription != null &&
                            dragDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                        result = callback.acceptsDrag();
                    }
                }
                break;
            case DragEvent.ACTION_DRAG_ENTERED:
                callback.onDragEntered();
                result = true;
                break;
            case DragEvent.ACTION_DRAG_LOCATION:
                callback.onDragLocation(event.getX(), event.getY());
                result = true;
                break;
            case DragEvent.ACTION_DRAG_EXITED:
                callback.onDragExited();
                result = true;
                break;
            case DragEvent.ACTION_DROP: {
                String textData = getDragText(event);
                // When there is no text, the callback is not called and the drop is reported as
                // not handled.
                if (textData != null) {
                    result = callback.onDrop(textData, event.getX(), event.getY());
                }
                break;
            }
            case DragEvent.ACTION_DRAG_ENDED:
                // getResult tells whether the drop target reported the drop as handled.
                callback.onDragEnded(event.getResult());
                result = true;
                break;
        }
        return result;
    }
}
