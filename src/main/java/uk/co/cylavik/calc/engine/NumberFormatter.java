/*
 * Contract for one formatting step that edits a StringBuilder using a NumberFormat and returns a
 * boolean.
 */
package uk.co.cylavik.calc.engine;

public interface NumberFormatter {

    boolean apply(StringBuilder sb, NumberFormat format);
}
