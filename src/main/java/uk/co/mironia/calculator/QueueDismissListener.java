/*
 * On dismiss, clears the activity's current dialog, removes the head of its pending queue and asks
 * it to show the next queued dialog.
 */
package uk.co.mironia.calculator;

import android.content.DialogInterface;

class QueueDismissListener implements DialogInterface.OnDismissListener {

	final CalculatorActivity activity;

	QueueDismissListener(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		activity.currentDialog = null;
		// A null or empty queue is left alone.
		if (activity.pendingDialogs != null && activity.pendingDialogs.size() > 0) {
			activity.pendingDialogs.remove(0);
		}
		activity.showNextDialog();
	}
}
