/*
 * Forwards menu item selections from the compatibility listener to the activity's options-menu
 * handler and returns its boolean unchanged.
 */
package uk.co.mironia.calculator;

import android.view.MenuItem;

import uk.co.mironia.calculator.compat.OnMenuItemSelectedListener;

class MenuItemSelectListener implements OnMenuItemSelectedListener {

	final CalculatorActivity activity;

	MenuItemSelectListener(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onMenuItemSelected(MenuItem item) {
		return activity.onOptionsItemSelected(item);
	}
}
