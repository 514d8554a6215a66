/*
 * Sets RESULT_OK with the given Intent on a CalculatorDialog and then finishes it; the result is
 * set first so that it is delivered when the dialog finishes.
 */
package uk.co.mironia.calculator;

import android.app.Activity;
import android.content.Intent;

class SetResultRunnable implements Runnable {
	final CalculatorDialog dialog;
	final Intent result;

	SetResultRunnable(CalculatorDialog dialog, Intent result) {
		super();
		this.dialog = dialog;
		this.result = result;
	}

	@Override
	public void run() {
		dialog.setResult(Activity.RESULT_OK, result);
		dialog.finish();
	}
}
