/*
 * Untitled dialog from the found_plus_dialog layout. Its launch, uninstall and cancel buttons all
 * report to one FoundPlusListener, passing the dialog and the clicked view's id. Every onStart
 * registers the dialog with WindowTracker.
 */
package uk.co.mironia.calculator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.WindowTracker;

/**
 * Dialog offering to launch, uninstall or cancel when the Plus version is found.
 */
public class FoundPlusDialog
        extends Dialog
        implements View.OnClickListener {
    protected FoundPlusListener listener;

    public FoundPlusDialog(Activity context, FoundPlusListener listener) {
        super(context);
        this.listener = listener;
        setOwnerActivity(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.found_plus_dialog);
        findViewById(R.id.launch).setOnClickListener(this);
        findViewById(R.id.uninstall).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The listener is called without a null check, so it must be set before any button is
        // clicked.
        listener.onFoundPlusAction(this, view.getId());
    }

    @Override
    protected void onStart() {
        super.onStart();

        WindowTracker.pushDialog(this);
    }
}
