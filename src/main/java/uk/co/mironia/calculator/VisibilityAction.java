package uk.co.mironia.calculator;

import uk.co.mironia.calculator.dialog.DialogAction;

/**
 * Dialog action whose positive answer runs the licence check again; the negative answer
 * keeps the behaviour inherited from DialogAction.
 */
class VisibilityAction extends DialogAction {
	final CalculatorActivity activity;

	VisibilityAction(CalculatorActivity a, int yes, int no) {
		super(yes, no);
		activity = a;
	}

	@Override
	public void onPositive() {
		activity.onSettingsLoaded(false);
	}
}
