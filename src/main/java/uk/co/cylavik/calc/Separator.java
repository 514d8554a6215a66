/*
 * Separator characters for decimal points and digit grouping; fromSymbol maps a character back to
 * its constant.
 */
package uk.co.cylavik.calc;

public enum Separator {
	DOT('.'),
	COMMA(','),
	SPACE(' '),
	NONE('x');	// Grouping separator only
	
	private final char symbol;
	
	private Separator(char symbol) {
		this.symbol = symbol;
	}
	
	public char getSymbol() {
		return symbol;
	}
	
	public static Separator fromSymbol(char symbol, Separator defaultValue) {
		// Scans in declaration order; 'x' maps to NONE, and an unmatched character returns
		// defaultValue as given, which may be null.
		for (Separator item : Separator.values()) {
			if (item.symbol == symbol) {
				defaultValue = item;
				break;
			}
		}
		return defaultValue;
	}
}
