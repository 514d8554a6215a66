/*
 * Button listener that forwards a click to the wrapped action's onPositive. A null action makes
 * the click do nothing beyond the dialog closing.
 */
package uk.co.mironia.calculator.dialog;

import android.content.DialogInterface;

/* package */ final class PositiveListener
implements DialogInterface.OnClickListener {
    /* package */ final DialogAction action;

    /* package */ PositiveListener(DialogAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action != null) {
            action.onPositive();
        }
    }
}
