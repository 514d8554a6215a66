package uk.co.mironia.calculator;

import uk.co.mironia.calculator.compat.DragCallback;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.calc.Calculator;

class InputHandler extends DragCallback {

	final CalculatorActivity activity;

	InputHandler(CalculatorActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean acceptsDrag() {
		return activity.isInputEnabled();
	}

	@Override
	public boolean onDrop(String value, float x, float y) {
		// Rejects the drop, so the drag reports failure.
		if (activity.calcHolder == null) {
			// No calculator available to receive the value
			return false;
		}

		// Handle number drops here
		Calculator c = activity.calcHolder.getCalculator();
		// When the decimal point is '.', commas, spaces and newlines are dropped as grouping.
		// Otherwise dots are dropped. For example, "1.234,5" becomes "1234,5" and then "1234.5". A
		// trailing point is removed.
		value = value.trim();

		final char decimalPoint = c.getDecimalPoint().toChar();
		if (decimalPoint == '.') {
			value = value.replaceAll("[, \n]", "");
		} else {
			value = value.replaceAll("[. \n]", "");
		}
		value = value.replace(decimalPoint, '.');
		value = value.replaceFirst("\\.$", "");
		
		CalcValue inputValue = c.getEngine().parse(value);
		// Only a non-mutable parsed value is entered. Anything else rejects the drop.
		if (!inputValue.isMutable()) {
			activity.calcHolder.getController().enterValue(inputValue);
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
