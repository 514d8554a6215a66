/*
 * Click listener shared by the buttons of a CalculatorDialog. It tells them apart only by view id,
 * so any view other than ok acts as cancel.
 */
package uk.co.mironia.calculator;

import android.app.Activity;
import android.view.View;

import uk.co.mironia.RealCalc.R;

/**
 * The ok button returns the result; the cancel button closes the dialog with RESULT_CANCELED.
 */
class ButtonClickListener implements View.OnClickListener {
	final CalculatorDialog dialog;

	ButtonClickListener(CalculatorDialog dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ok) {
			dialog.returnResult();
		} else {
			dialog.setResult(Activity.RESULT_CANCELED);
			dialog.finish();
		}
	}
}
