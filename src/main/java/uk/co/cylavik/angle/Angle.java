/*
 * Holds an angle as one real number of degrees and converts it to and from degree-minute-second
 * text. Arithmetic delegates to the wrapped value and wraps each result in a new Angle; for
 * display, parts splits the value into a DmsParts that apply and canDisplay read.
 */
package uk.co.cylavik.angle;

import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.math.ArithmeticUtils;
import uk.co.cylavik.math.RoundingMode;

/**
 * Represents deg-min-sec values.
 */
public class Angle extends CalcValue implements Orderable {

  /**
   * The angle in decimal degrees, for example 12.5 for 12°30'.
   */
  private final CalcReal value;

  @Override
  public int compareTo(Object other) {
    // Any argument that is not an Angle fails the cast with ClassCastException.
    return compare((Angle)other);
  }

  @Override
  public CalcValue absoluteValue() {
    return absolute();
  }

  @Override
  public CalcValue negated() {
    return negate();
  }

  public static Angle parse(String string) {
    // Text such as 16#... selects a radix; with no '#' hashPos is -1 and the whole string is read
    // in base 10, while a leading '#' is simply dropped.
    int hashPos = string.indexOf('#');
    int radix = hashPos >= 1
        ? Integer.parseInt(string.substring(0, hashPos))
        : 10;
    return parseRadix(string.substring(hashPos + 1), radix);
  }

  public static Angle parseRadix(String string, int radix) {
    try {
      boolean isNegative = string.startsWith("-");
      int start = isNegative ? 1 : 0;

      int degPos = string.indexOf('\u00b0');
      int minPos = string.indexOf('\'');
      int secPos = string.indexOf('"');

      if (degPos < 0)
        degPos = string.length();

      if (minPos < 0)
        minPos = string.length();

      if (secPos < 0)
        secPos = string.length();

      // When present, the seconds symbol must end the string; when absent secPos equals the length
      // and the test passes.
      if (secPos < string.length() - 1) {
        throw new NumberFormatException("Extra characters after seconds symbol.");
      }

      CalcReal degrees = CalcReal.ofString(string.substring(start, degPos), radix);

      // For 12°30', degPos is 2 and minPos 5, so minutes are 30; secPos 6 is not beyond minPos +
      // 1, so seconds default to 0.
      CalcReal minutes = minPos > degPos + 1
          ? CalcReal.ofString(string.substring(degPos + 1, minPos), radix)
          : CalcReal.ofString("0", radix);

      CalcReal seconds = secPos > minPos + 1
          ? CalcReal.ofString(string.substring(minPos + 1, secPos), radix)
          : CalcReal.ofString("0", radix);

      // Only the leading '-' may make the angle negative; a sign inside any field is rejected.
      if (degrees.signum() < 0 || minutes.signum() < 0
          || seconds.signum() < 0) {
        throw new NumberFormatException("Invalid DMS format");
      }

      // 12°30' sums to 12 + 30/60 = 12.5, and a leading '-' negates the whole sum.
      CalcReal result = degrees
          .add(minutes.divideByInt(60))
          .add(seconds.divideByInt(3600));

      return new Angle(isNegative ? result.negate() : result);
    }
    catch (IndexOutOfBoundsException ex) {
      throw new NumberFormatException("Invalid DMS format");
    }
  }

  public Angle(CalcReal value) {
    this.value = value;
  }

  public int radix() {
    return value.radix();
  }

  @Override
  public CalcInteger toInteger(RoundingMode roundingMode) {
    return value.toInteger(roundingMode);
  }

  @Override
  public CalcReal toRadix(int radix) {
    return value.toRadix(radix);
  }

  @Override
  public int signum() {
    return value.signum();
  }

  @Override
  public boolean isOne() {
    return value.isOne();
  }

  @Override
  public boolean isWhole() {
    return value.isWhole();
  }

  @Override
  public boolean fitsInt() {
    return value.fitsInt();
  }

  public Angle negate() {
    return new Angle(value.negate());
  }

  public Angle absolute() {
    return new Angle(value.absolute());
  }

  @Override
  public int roundToInt(RoundingMode roundingMode) {
    return value.roundToInt(roundingMode);
  }

  @Override
  public double toDouble() {
    return value.toDouble();
  }

  public int compare(Angle other) {
    return value.compareTo(other.value);
  }

  public Angle add(Angle other) {
    return new Angle(value.add(other.value));
  }

  public Angle subtract(Angle other) {
    return new Angle(value.subtract(other.value));
  }

  public Angle multiply(Angle other) {
    return new Angle(value.multiply(other.value));
  }

  public Angle divide(Angle other) {
    return new Angle(value.divide(other.value));
  }

  public Angle remainder(Angle other) {
    return new Angle(value.remainder(other.value));
  }

  public Angle withRadix(int radix){
    return radix() != radix
        ? new Angle(value.withRadix(radix))
        : this;
  }

  @Override
  public String toString() {
    return value.toString() + '\u00b0';
  }

  @Override
  public boolean apply(StringBuilder buffer, NumberFormat format) {
    boolean ok = true;
    try {
      // parts runs before anything is appended, so on failure the buffer gets only the error text.
      DmsParts parts = parts(format);

      if (parts.sign < 0)
        buffer.append('-');

      // Writes for example 12°30'00.000": degrees unpadded, minutes and seconds padded to two
      // digits, and the fraction of a second to the full precision.
      appendDigits(buffer, parts.degrees, 1);
      buffer.append('\u00b0');

      appendDigits(buffer, parts.minutes, 2);
      buffer.append('\'');

      appendDigits(buffer, parts.seconds, 2);
      buffer.append(format.decimalSeparator);
      appendDigits(buffer, parts.remainder, parts.precision);
      buffer.append('\"');

      format.applyGrouping(buffer);
    } catch (ArithmeticException ex) {
      buffer.append("Error.");
      ok = false;
    }
    return ok;
  }

  @Override
  public boolean canDisplay(NumberFormat format) {
    boolean ok = false;
    try {
      DmsParts parts = parts(format);
      ok = parts.degrees <= 9999;
    } catch (ArithmeticException ex) {
      ok = false;
    }
    return ok;
  }

  private DmsParts parts(NumberFormat format) {
    DmsParts parts = new DmsParts(this);
    // Fraction digits are the format precision less eight; a precision of 11 gives 3 digits and a
    // divisor of 1000.
    parts.precision = format.precision - 8;
    parts.divisor = (int)ArithmeticUtils.POWERS_OF_TEN[parts.precision];

    //  Round to the nearest unit in the last position.
    long units = value
        .multiplyByInt(parts.divisor).multiplyByInt(3600)
        .roundToLong(RoundingMode.HALF_UP);

    // With divisor 1000, 12.5° is 45,000,000 thousandths of a second; the sign is split off so the
    // pieces are taken from the magnitude.
    parts.sign = Long.signum(units);
    long absolute = StrictMath.abs(units);

    long deg = absolute / (parts.divisor * 3600L);
    // Guards the int cast of degrees; apply and canDisplay catch this exception.
    if (deg > Integer.MAX_VALUE) {
      throw new ArithmeticException("Value out of range");
    }

    // Continuing 45,000,000: degrees 45,000,000 / 3,600,000 = 12, minutes 750 % 60 = 30, seconds
    // 45,000 % 60 = 0 and remainder 0.
    parts.degrees = (int)deg;
    parts.minutes = (int)(absolute / (parts.divisor * 60L) % 60L);
    parts.seconds = (int)(absolute / parts.divisor % 60L);
    parts.remainder = (int)(absolute % parts.divisor);
    return parts;
  }

  /**
   * Inserts each digit at one fixed position, building right to left and zero-padding to minimum;
   * 5 with minimum 2 writes 05.
   */
  private void appendDigits(StringBuilder buffer, int number, int minimum) {
    if (number < 0) {
      buffer.append('-');
      number = -number;
    }
    int insertAt = buffer.length();
    for (int l = 0; (l < minimum) || (number > 0); number /= 10, l++) {
      buffer.insert(insertAt, (char)('0' + (number % 10)));
    }
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj instanceof Angle) {
      Angle that = (Angle)obj;
      return this.value.equals(that.value);
    } else {
      return false;
    }
  }

  @Override
  public int hashCode() {
    return value.hashCode();
  }

}
