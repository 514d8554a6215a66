/*
 * Callback that receives a dialog and the result value chosen in it.
 */
package uk.co.mironia.calculator.dialog;

import android.app.Dialog;

public interface ResultListener
{
    void onResult( Dialog dialog, int result );
}
