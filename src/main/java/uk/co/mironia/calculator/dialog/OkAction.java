/*
 * DialogAction with an empty onPositive, for a button that only needs to close the dialog.
 */
package uk.co.mironia.calculator.dialog;

/* package */ final class OkAction
extends DialogAction {
    /* package */ OkAction(int positiveLabel, int negativeLabel) {
        super(positiveLabel, negativeLabel);
    }

    @Override
    public void onPositive() {}
}
