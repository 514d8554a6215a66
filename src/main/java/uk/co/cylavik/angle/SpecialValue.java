package uk.co.cylavik.angle;

import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.math.RoundingMode;

//  Represents a calculation error or other special value.

public class SpecialValue extends CalcValue {

  public static final SpecialValue ERROR = new SpecialValue("Error");
  public static final SpecialValue UNSUPPORTED = new SpecialValue("Unsupported operation");
  /**
   * DEFAULT is the same instance as ERROR.
   */
  public static final SpecialValue DEFAULT = ERROR;
  public static final SpecialValue UNDEFINED = new SpecialValue("Undefined");
  public static final SpecialValue NONE = new SpecialValue("None");
  public static final SpecialValue EMPTY = new SpecialValue("Empty");
  public static final SpecialValue DIVIDE_BY_ZERO = new SpecialValue("Division by zero");
  public static final SpecialValue INVALID_VALUE = new SpecialValue("Invalid value");

  private final String message;

  public SpecialValue(String message) {
    this.message = message;
  }

  /**
   * True for every instance, including NONE and EMPTY.
   */
  @Override
  public boolean isError() {
    return true;
  }

  /**
   * Numeric queries from here to roundToInt throw ArithmeticException rather than returning a
   * value.
   */
  @Override
  public int signum() {
    throw new ArithmeticException("Cannot calculate signum() for error value");
  }

  @Override
  public boolean isOne() {
    throw new ArithmeticException("Cannot calculate isOne() for error value");
  }

  @Override
  public boolean isWhole() {
    throw new ArithmeticException("Cannot calculate isInteger() for error value");
  }

  @Override
  public boolean fitsInt() {
    throw new ArithmeticException("Cannot calculate isSmallInteger() for error value");
  }

  @Override
  public CalcValue negated() {
    throw new ArithmeticException("Cannot calculate neg() for error value");
  }

  @Override
  public CalcValue absoluteValue() {
    throw new ArithmeticException("Cannot calculate abs() for error value");
  }

  @Override
  public CalcInteger toInteger(RoundingMode roundingMode) {
    throw new ArithmeticException("Cannot convert error value to integer");
  }

  @Override
  public CalcReal toRadix(int radix) {
    throw new ArithmeticException("Cannot convert error value to real");
  }

  @Override
  public int roundToInt(RoundingMode roundingMode) {
    throw new ArithmeticException("Cannot convert error value to integer");
  }

  @Override
  public double toDouble() {
    // NaN lets a double conversion proceed without an exception.
    return Double.NaN;
  }

  @Override
  public String toString() {
    return message;
  }

  @Override
  public boolean apply(StringBuilder buffer, NumberFormat format) {
    // The message is not written; every special value displays as Error. and reports failure.
    buffer.append("Error.");
    return false;
  }

  @Override
  public boolean canDisplay(NumberFormat format) {
    // Always displayable, since the output is fixed text.
    return true;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof SpecialValue) {
      SpecialValue that = (SpecialValue)obj;
      // Equality is by message, so new SpecialValue("Error") equals ERROR and DEFAULT; hashCode
      // matches.
      return this.message.equals(that.message);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return message.hashCode();
  }


}
