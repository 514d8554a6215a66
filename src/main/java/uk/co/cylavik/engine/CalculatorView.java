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
	abstract public void updateAnnunciators(ViewSettings settings, Calculator calc);
	abstract public void setOperator(Key key);
	abstract public void setAwaiting(boolean x, boolean y);
	/**
	 * Show the specified value in the view, at the given history position.
	 * @param value
	 * @param index
	 * @param calc
	 */
	abstract public void showResult(CalcValue value, int index, Calculator calc);
	
	/**
	 * Takes any number of label strings.
	 */
	abstract public void setLabels(String ... labels);
	/**
	 * Empties the given display row
	 * @param line
	 */
	abstract public void clearLine(int line);
	
	/**
	 * Force a redraw of the display
	 */
	abstract public void refresh();
	/**
	 * Reports whether the view is styled.
	 */
	abstract public boolean isStyled();
}
