/*
 * Drag-and-drop target for the display, accepting drags only while the activity reports
 * multi-window mode. A dropped string is normalised to the calculator's number syntax, parsed by
 * the current engine and shown as the new value. The enter, exit and end callbacks keep the
 * display's drop highlight in step with the drag.
 */
package uk.co.mironia.calculator;

import uk.co.mironia.calculator.compat.DragCallback;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.calc.Calculator;

class DisplayDropHandler extends DragCallback {

	final CalculatorActivity activity;

	DisplayDropHandler(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean acceptsDrag() {
		return activity.isMultiWindow();
	}

	@Override
	public boolean onDrop(String value, float x, float y) {
		// Rejects the drop, so the drag reports failure.
		if (activity.calcEngine == null) {
			// No calculator available to receive the value
			return false;
		}

		// Handle number drops here
		Calculator calculator = activity.calcEngine.getModeManager();
		// When the decimal point is '.', commas, spaces and newlines are dropped as grouping.
		// Otherwise dots are dropped. For example, "1.234,5" becomes "1234,5" and then "1234.5". A
		// trailing point is removed.
		value = value.trim();

		final char decimalPoint = calculator.getDecimalPoint().getSymbol();
		if (decimalPoint == '.') {
			// Spaces and newlines are removed in both branches, so "1 234" becomes 1234 whatever
			// the decimal point is.
			value = value.replaceAll("[, \n]", "");
		} else {
			value = value.replaceAll("[. \n]", "");
		}
		// When the decimal point is already '.', this replacement changes nothing.
		value = value.replace(decimalPoint, '.');
		// Only one trailing point is removed, so "12." parses as 12, while "12.." still keeps one
		// point.
		value = value.replaceFirst("\\.$", "");
		
		CalcValue inputValue = calculator.getEngine().parse(value);
		// Only a parsed value that is not an error is entered. Anything else rejects the drop.
		if (!inputValue.isError()) {
			activity.getCalculatorState().showValue(inputValue);
			return true;
		}
		return false;
	}

	@Override
	public void onDragEntered() {
		activity.display.setDragHighlight(true);
	}

	@Override
	public void onDragExited() {
		activity.display.setDragHighlight(false);
	}

	@Override
	public void onDragEnded(boolean result) {
		activity.display.setDragHighlight(false);
	}
}
