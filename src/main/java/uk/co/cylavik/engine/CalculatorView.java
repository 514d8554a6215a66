package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.calc.Calculator;

/**
 * UI element responsible for interacting with the user via
 * a set of keys, displaying the current entry, and showing
 * results from the calculator.
 */
public interface CalculatorView {
	/**
	 * The view shows the entry using the given calculator's settings.
	 */
	abstract public void setEntry(DisplayEntry value, Calculator settings);
	abstract public void setSettings(ViewSettings settings, Calculator calc);
	abstract public void pressKey(Key key);
	abstract public void setFlags(boolean shift, boolean inverse);
	/**
	 * Show the specified value in the view, at the given history position.
	 * @param value
	 * @param index
	 * @param calc
	 */
	abstract public void showResult(CalcValue value, int index, Calculator calc);
	
	/**
	 * Takes any number of message strings.
	 */
	abstract public void showMessage(String ... messages);
	/**
	 * Selects the history entry to display
	 * @param historyIndex
	 */
	abstract public void setHistoryIndex(int historyIndex);
	
	/**
	 * Force a redraw of the display
	 */
	abstract public void refresh();
	/**
	 * Reports whether the view is active.
	 */
	abstract public boolean isActive();
}
