package uk.co.mironia.calculator.compat;

/**
 * Marks a drag event as originating from within the app
 *
 */
class LocalDragState {
}
