/*
 * Callback given the dialog and the id of the clicked button view.
 */
package uk.co.mironia.calculator.dialog;

import android.app.Dialog;

public interface FoundPlusListener {
    void onFoundPlusAction(Dialog dialog, int actionId);
}
