/*
 * Holds the options that decide how a calculator value is turned into display text, and does the
 * text work that needs them. Settings fills a fresh instance from its own options. The
 * constructor's values are the defaults for a standalone instance. applyDisplayFormat edits an
 * already rendered number in place, swapping the decimal point and inserting group separators.
 * getMaxDms and getMaxReal build the widest text of each kind and run it through that same step,
 * so their results carry the current point and separator characters.
 */
package uk.co.cylavik.calc.math;

import options.DisplayMode;

import androidx.annotation.Keep;

import uk.co.cylavik.calc.value.CalcInt;
import uk.co.cylavik.math.Rational;

@Keep
public class ValueFormat {
    public int decimalPlaces;
    public DisplayMode displayMode;
    public int displayDigits;
    public boolean integerMode;
    public CalcInt intRange;
    public int radix;

    public ValueFormat() {
        this.radix = 10;
        this.displayMode = DisplayMode.STD;
        this.displayDigits = 10;
        this.decimalPlaces = 9;
        this.integerMode = false;
        this.intRange = null;
        this.minInteger = null;
        this.maxInteger = null;
        this.twosComplement = true;
        this.decimalPoint = '.';
        this.groupSeparator = ',';
        this.groupSizeFirst = 3;
        this.groupSizeOther = 3;
        this.trailingPoint = true;
        this.leadingZeroExponent = true;
        this.maxFractionNum = Rational.of(999999999L);
        this.maxFractionDen = Rational.of(99999L);
        this.maxFractionChars = Integer.MAX_VALUE;
    }

    public CalcInt minInteger = null;
    public CalcInt maxInteger = null;
    public boolean twosComplement;
    public char decimalPoint;
    public char groupSeparator;
    public int groupSizeFirst;
    public int groupSizeOther;
    public boolean trailingPoint;
    public boolean leadingZeroExponent;
    public Rational maxFractionNum;
    public final Rational maxFractionDen;
    public int maxFractionChars;

    public interface FormatCallback {
        boolean format(StringBuilder sb, ValueFormat fmt);
    }

    public void applyDisplayFormat(StringBuilder buffer) {
        if (buffer.length() == 0) {
            return;
        }
        int point = buffer.indexOf(".");
        if (point >= 0) {
            buffer.setCharAt(point, this.decimalPoint);
        }
        // Grouping is skipped when the separator is 'x' or the text contains '/'. Digits are
        // grouped leftwards from the first of these present: the '°' mark, the decimal point, 'e',
        // or the end of the text.
        if (this.groupSeparator != 'x' && buffer.indexOf("/") < 0) {
            int groupEnd = buffer.indexOf("°");
            if (groupEnd >= 0) {
                point = groupEnd;
            } else if (point < 0) {
                int pos = buffer.indexOf("e");
                point = pos < 0 ? buffer.length() : pos;
            }
            // A leading sign is never split off: the loop stops before position 1 when the text
            // starts with '-' or '+'.
            int signLength = buffer.charAt(0) == '-' || buffer.charAt(0) == '+' ? 1 : 0;
            int pos = point - this.groupSizeFirst;
            // Inserting moves only the characters right of pos, so stepping leftwards keeps
            // earlier positions valid. For example, "1234567.5" with sizes 3 and 3 gets a
            // separator at 4, then at 1, giving "1,234,567.5".
            while (pos > signLength) {
                buffer.insert(pos, this.groupSeparator);
                pos -= this.groupSizeOther;
            }
        }
    }

    public String getMaxDms(int displayDigits) {
        StringBuilder buffer = new StringBuilder();
        buffer.setLength(0);
        buffer.append("-9999°59'59.");
        // This appends displayDigits - 8 nines, none when displayDigits is 8 or less. With 10 this
        // gives -9999°59'59.99" before formatting, and grouping stops at '°', so the result is
        // -9,999°59'59.99".
        for (int i = 8; i < displayDigits; i++) {
            buffer.append('9');
        }
        buffer.append('"');
        applyDisplayFormat(buffer);
        return buffer.toString();
    }

    public String getMaxReal(int digits, boolean minus) {
        StringBuilder buffer = new StringBuilder();
        if (minus) {
            buffer.append('-');
        }
        // With 10 digits and no minus, "9999999999." becomes "9,999,999,999." under default
        // grouping. The trailing point is kept and converted to decimalPoint.
        for (int i = 0; i < digits; i++) {
            buffer.append('9');
        }
        buffer.append('.');
        applyDisplayFormat(buffer);
        return buffer.toString();
    }
}
