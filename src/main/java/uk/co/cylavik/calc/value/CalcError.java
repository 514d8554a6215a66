/*
 * Calculator value that stands for a failed computation and carries a message. Equality and
 * hashing depend only on that message, and display always shows the same fixed text. Every numeric
 * query (abs, neg, conversions, signum, isInteger, isOne, isSmallInteger) throws
 * ArithmeticException. Callers must therefore test isError before doing arithmetic, and the
 * inherited isZero throws as well because it calls signum.
 */
package uk.co.cylavik.calc.value;

import androidx.annotation.Keep;

import uk.co.cylavik.calc.math.ValueFormat;
import uk.co.cylavik.math.PrecisionContext;

/**
 * Calculator error implementation
 */
@Keep
public class CalcError extends CalcValue {

    /**
     * Shared instances. ERROR is the fallback returned by CalcValue.restore(String) when the code
     * cannot be parsed.
     */
    public static final CalcError ERROR = new CalcError("Error");
    public static final CalcError UNSUPPORTED = new CalcError("Unsupported operation");

    /**
     * Also returned by toString, so CalcValue.save writes "E:" plus the message and restore
     * rebuilds an error equal to this one.
     */
    private final String    message;

    public CalcError(String message) {
        this.message = message;
    }

    @Override
    public CalcValue abs() {
        throw new ArithmeticException("Cannot calculate abs() for error value");
    }

    @Override
    public boolean canDisplay(ValueFormat format) {
        // Always displayable, so an error can be shown in any format.
        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof CalcError) {
            CalcError error = (CalcError) o;
            return message.equals(error.message);
        }
        return false;
    }

    @Override
    public boolean format(StringBuilder dst, ValueFormat format) {
        // Appends the same text whatever the message, so different errors look alike on screen.
        dst.append("Error.");
        return false;
    }

    @Override
    public CalcInt getInt(PrecisionContext context) {
        throw new ArithmeticException("Cannot convert error value to integer");
    }

    @Override
    public CalcReal getReal(int precision) {
        throw new ArithmeticException("Cannot convert error value to real");
    }

    @Override
    public int hashCode() {
        // Derived from message, matching equals.
        return message.hashCode();
    }

    @Override
    public int intValue(PrecisionContext context) {
        throw new ArithmeticException("Cannot convert error value to integer");
    }

    @Override
    public boolean isError() {
        return true;
    }

    @Override
    public boolean isInteger() {
        throw new ArithmeticException("Cannot calculate isInteger() for error value");
    }

    @Override
    public boolean isOne() {
        throw new ArithmeticException("Cannot calculate isOne() for error value");
    }

    @Override
    public boolean isSmallInteger() {
        throw new ArithmeticException("Cannot calculate isSmallInteger() for error value");
    }

    @Override
    public CalcValue neg() {
        throw new ArithmeticException("Cannot calculate neg() for error value");
    }

    @Override
    public int signum() {
        throw new ArithmeticException("Cannot calculate signum() for error value");
    }

    @Override
    public String toString() {
        return message;
    }
}
