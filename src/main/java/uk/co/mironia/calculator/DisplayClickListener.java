/*
 * Tap handler for the calculator display: while the menu key is shown, a tap in the left sixth
 * toggles the menu, and any other tap opens the clipboard dialog.
 */
package uk.co.mironia.calculator;

import android.view.View;

class DisplayClickListener implements View.OnClickListener {

	final CalculatorActivity activity;

	DisplayClickListener(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		// Taps near the left edge open the menu while the MENU key is shown
		if (activity.isMenuVisible() && activity.display.getLastClickX() < v.getWidth() / 6) {
			// Left sixth of the view width, using integer division. For example, x below 50 on a
			// 300 px view.
			activity.toggleMenu();
		} else {
			activity.showDialog(CalculatorActivity.DLG_CLIPBOARD);
		}
	}
}
