/*
 * Names three display styles, LCD, DOT and STD, as enum constants with no fields or methods.
 */
package uk.co.mironia.calculator.display;

public enum DisplayStyle {
	LCD, DOT, STD;
}
