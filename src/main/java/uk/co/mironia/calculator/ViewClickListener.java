package uk.co.mironia.calculator;

import android.view.View;

class ViewClickListener implements View.OnClickListener {

	final CalculatorActivity activity;

	ViewClickListener(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Clears any pending key highlight before the tap is handled.
		if (activity.keyState != null) {
			activity.keyState.setHighlighted(false);
		}

		// Taps near the left edge are handled separately when allowed
		if (activity.isSideTapAllowed() && activity.display.getLastClickX() < v.getWidth() / 6) {
			// Left sixth of the view width, using integer division. For example, x below 50 on a
			// 300 px view.
			activity.onSideTap();
		} else {
			activity.showDialog(90);
		}
	}
}
