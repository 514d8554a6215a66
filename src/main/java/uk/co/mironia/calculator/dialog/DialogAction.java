package uk.co.mironia.calculator.dialog;

/**
 * Holds label resource IDs. A negativeLabel of 0 means no negative button is created.
 */
public abstract class DialogAction {
    /* package */ final int positiveLabel;
    /* package */ final int negativeLabel;

    public DialogAction(int positiveLabel, int negativeLabel) {
        this.positiveLabel = positiveLabel;
        this.negativeLabel = negativeLabel;
    }

    /**
     * Action when the positive button is clicked
     */
    public abstract void onPositive();

    /**
     * Action when the negative button is clicked (if defined)
     */
    public void onNegative() {}
}
