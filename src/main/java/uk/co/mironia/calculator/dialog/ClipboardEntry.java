package uk.co.mironia.calculator.dialog;

/**
 * Immutable row of the clipboard list: an action code from ClipboardAdapter, a label string
 * resource, the second-line text and whether the row can be clicked.
 */
class ClipboardEntry {
    final ClipboardAdapter owner;
    public final int action;
    public final int labelResource;
    public final CharSequence text;
    public final boolean enabled;

    public ClipboardEntry(ClipboardAdapter owner, int action, int labelResource, CharSequence text,
            boolean enabled) {
        super();
        this.owner = owner;
        this.action = action;
        this.labelResource = labelResource;
        this.text = text;
        this.enabled = enabled;
    }
}
