/*
 * The three switches a component reports: whether dragging, dropping and reordering are enabled.
 */
package uk.co.mironia.calculator.compat;

public interface DragFlags {

    boolean isDragEnabled();

    boolean isDropEnabled();

    boolean isReorderEnabled();
}
