/*
 * Click listener that cancels its dialog; createScrollable uses it for the OK button.
 */
package uk.co.mironia.calculator.dialog;

import android.content.DialogInterface;

/* package */ final class CancelListener
implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
