package uk.co.mironia.calculator;

import android.content.DialogInterface;

class QueueDismissListener implements DialogInterface.OnDismissListener {

	final CalculatorActivity activity;

	QueueDismissListener(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// The dismissed dialog is the head of the queue. It is removed before the next one is
		// shown.
		activity.currentDialog = null;
		if (activity.dialogQueue != null && activity.dialogQueue.size() > 0) {
			activity.dialogQueue.remove(0);
		}
		activity.showNextDialog();
	}
}
