/*
 * Holds mutable number-display settings such as radix, notation, precision, separators and
 * grouping sizes, and applies digit grouping to number text in place. placeholderPattern and
 * dmsPattern build strings of 9s and pass them through applyGrouping, so they carry the same
 * separators it adds to any text.
 */
package uk.co.cylavik.calc.engine;

import uk.co.cylavik.calc.DisplayMode;
import uk.co.cylavik.angle.CalcInteger;

public class NumberFormat {

    private static final String degreeSymbol = "°";

    public int radix = 10;
    public DisplayMode notation = DisplayMode.STD;
    public int precision = 10; 
    public int decimalPlaces = 9;
    public boolean integerMode = false;
    public CalcInteger modulus = null;
    public CalcInteger minInteger = null;
    public CalcInteger maxInteger = null;

    public boolean twosComplement = true;
    public char decimalSeparator = '.';
    public char groupSeparator = ',';
    public int firstGroupSize = 3;
    public int groupSize = 3;
    public boolean trailingPoint = true;
    public boolean leadingZeroExponent = true;
    public long maxFractionNum = 999999999L;
    public final long maxFractionDen = 99999;
    public int maxLength = Integer.MAX_VALUE;


    /**
     * The position of '.' is found before it is replaced, and grouping runs leftward from the
     * degree sign, else the point, else an 'e', else the end, stopping before a leading sign.
     * Example: "-1234567.89" becomes "-1,234,567.89". A groupSeparator of 'x', or any '/' in the
     * text, turns grouping off.
     */
    public void applyGrouping(StringBuilder sb) {
        if (sb.length() != 0) {
            int lp = sb.indexOf(".");
            if (lp >= 0) {
                sb.setCharAt(lp, decimalSeparator);  //Always make the decimal separator whatever is set in this class
            }
            if (groupSeparator != 'x' && sb.indexOf("/") < 0) {
                int end = sb.indexOf(degreeSymbol);
                if (end < 0) {
                    end = (lp < 0) ? ((end = sb.indexOf("e")) < 0) ? sb.length() : end : lp;
                }
                int start = (sb.charAt(0) == '-' || sb.charAt(0) == '+') ? 1 : 0;
                for (int i = end - firstGroupSize; i > start; i -= groupSize) {
                    sb.insert(i, groupSeparator);
                }
            }
        }
    }
    
    /**
     * With default settings, length 6 and minus give "-999,999.".
     */
    public String placeholderPattern(int length, boolean minus) {
        StringBuilder sb = new StringBuilder();
        if (minus) {
            sb.append('-');
        }
        for (int i = 0; i < length; i++) {
            sb.append('9');
        }
        sb.append('.');
        applyGrouping(sb);
        return sb.toString();
    }

    public String dmsPattern(int length) {
        StringBuilder sb = new StringBuilder();
        // Placeholder value for e.g. -9999°59'59.99", uses 9s
        sb.setLength(0);
        sb.append("-9999\u00B059\'59.");
        // Nines are added only for a length above 8, e.g. length 10 adds two; grouping then splits
        // the degrees into "-9,999°".
        for (int i = 8; i < length ; i++) {
            sb.append('9');
        }
        sb.append('\"');
        applyGrouping(sb);
        return sb.toString();
    }

}
