/*
 * Button listener that forwards a click to the wrapped action's onNegative, and does nothing if
 * the action is null.
 */
package uk.co.mironia.calculator.dialog;

import android.content.DialogInterface;

/* package */ final class NegativeListener
implements DialogInterface.OnClickListener {
    /* package */ final DialogAction action;

    /* package */ NegativeListener(DialogAction action) {
        this.action = action;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (action != null) {
            action.onNegative();
        }
    }
}
