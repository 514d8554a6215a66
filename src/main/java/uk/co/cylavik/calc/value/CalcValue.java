/*
 * Abstract calculator number that subclasses implement. It adds text persistence, where save
 * writes a one-letter type prefix plus the value's text and restore parses it back. It also
 * provides clipboard text, a per-instance reusable string buffer, and valueEquals, which compares
 * values across different classes or radixes by converting both to reals.
 */
package uk.co.cylavik.calc.value;

import model.NumericValue;

import androidx.annotation.Keep;

import uk.co.cylavik.calc.math.ValueFormat;
import uk.co.cylavik.math.PrecisionContext;

/**
 * Base calculator value
 */
@Keep
public abstract class CalcValue implements NumericValue, ValueFormat.FormatCallback {

    /**
     * One buffer per instance, reused by getStringBuilder; each call clears it, so text in a
     * previously returned builder is lost.
     */
    protected StringBuilder buffer;

    public static CalcValue restore(String code) {
        return restore(code, CalcError.ERROR);
    }

    /**
     * Null or empty code gives the default. "I:42" takes type 'I' and parses "42" as CalcInt.
     * Codes starting "Fm" become mixed-form fractions and "Fi" plain fractions. Anything else is
     * parsed as a base-10 real, and any exception returns defaultValue.
     */
    public static CalcValue restore(String code, CalcValue defaultValue) {
        if (code != null && code.length() != 0) {
            try {
                if (code.length() >= 2 && code.charAt(1) == ':') {
                    char type = code.charAt(0);
                    String num = code.substring(2);
                    if (type == 'R') return CalcReal.parse(num);
                    if (type == 'I') return CalcInt.parse(num);
                    if (type == 'F') return CalcFraction.parse(num);
                    if (type == 'D') return CalcDms.parse(num);
                    if (type == 'E') return new CalcError(num);
                }
                if (code.startsWith("Fm")) {
                    CalcFraction value = CalcFraction.parse(code.substring(2));
                    return new CalcFraction(value.getNumerator(), value.getDenominator(), CalcFraction.FractionForm.MIXED);
                } else if (code.startsWith("Fi")) {
                    return CalcFraction.parse(code.substring(2));
                }
                return CalcReal.parse(code, 10);
            } catch (Exception e) {}
        }
        return defaultValue;
    }

    /**
     * Null stays null, and restore maps null back to its default. Any value that is not one of the
     * four checked classes, such as a CalcError, is saved with "E:", which restore turns into a
     * CalcError holding that text.
     */
    public static String save(CalcValue value) {
        if (value == null) {
            return null;
        } else if (value instanceof CalcReal) {
            return "R:" + value;
        } else if (value instanceof CalcDms) {
            return "D:" + value;
        } else if (value instanceof CalcFraction) {
            return "F:" + value;
        } else if (value instanceof CalcInt) {
            return "I:" + value;
        } else {
            return "E:" + value;
        }
    }

    public abstract CalcValue abs();

    public abstract boolean canDisplay(ValueFormat format);

    @Override
    public abstract boolean equals(Object o);

    @Override
    public abstract boolean format(StringBuilder dst, ValueFormat format);

    public abstract CalcInt getInt(PrecisionContext context);

    /**
     * Error values throw ArithmeticException from getReal, which is caught here so the clipboard
     * gets the literal "Error".
     */
    public String getClipboardText() {
        try {
            return getReal(10).toString();
        } catch (ArithmeticException e) {
            return "Error";
        }
    }

    public abstract CalcReal getReal(int precision);

    protected StringBuilder getStringBuilder() {
        if (buffer == null) {
            buffer = new StringBuilder();
        } else {
            buffer.setLength(0);
        }
        return buffer;
    }

    @Override
    public abstract int hashCode();

    public abstract int intValue(PrecisionContext context);

    public boolean isError() {
        return false;
    }

    public abstract boolean isInteger();

    public abstract boolean isOne();

    public abstract boolean isSmallInteger();

    /**
     * Relies on signum, so it throws for CalcError values.
     */
    public final boolean isZero() {
        return (signum() == 0);
    }

    public abstract CalcValue neg();

    /**
     * Zero means no specific radix; valueEquals then takes the other value's radix, or 10.
     */
    public int radix() {
        return 0;
    }

    public abstract int signum();

    /**
     * Same class and radix compare with equals. Otherwise both values are converted with getReal
     * at a shared radix and compared. For example, radix 0 against radix 16 compares getReal(16)
     * on both, while 0 against 0 across different classes uses 10.
     */
    public final boolean valueEquals(CalcValue other) {
        if (this == other) return true;
        int radix = radix();
        int otherRadix = other.radix();
        if (radix != otherRadix || getClass() != other.getClass()) {
            // May be different types of the same numeric value
            if (radix == 0) {
                radix = otherRadix != 0 ? otherRadix : 10;
            }
            return getReal(radix).equals(other.getReal(radix));
        }
        return equals(other);
    }

    @Override
    public abstract String toString();
}
