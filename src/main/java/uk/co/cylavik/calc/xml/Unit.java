/*
 * Describes one convertible unit read from a "unit" element: its name, symbol, ratio to the
 * group's base unit, an optional offset and an optional inverse flag. The constructor checks and
 * parses each attribute, keeping the original ratio and offset text for writing back, and throws
 * IllegalArgumentException on anything missing or unparseable. convert maps a value between two
 * units by offset and ratio, taking reciprocals on either side for inverse units.
 */
package uk.co.cylavik.calc.xml;

import org.xmlpull.v1.XmlPullParser;

import uk.co.cylavik.angle.CalcReal;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.calc.engine.DecimalCalculator;
import uk.co.cylavik.calc.engine.NumericContext;

public class Unit {

  public final ConversionGroup group; // * parent
  public final String name; // * required
  public final String symbol; // * required
  private final String ratioText; // * required
  public final CalcReal ratio; // * required
  /**
   * Null when the attribute was absent, which tells measureWidths and writeXml to leave the offset
   * out of the output.
   */
  private final String offsetText; // optional, default zero
  public final CalcReal offset; // * required
  public final boolean inverse; // optional

  public Unit(ConversionGroup group, XmlPullParser parser) {

    this.group = group;

    name = RealCalcXml.attribute(parser, "name");
    if (name == null) {
      throw new IllegalArgumentException("Found unit with no name in group '" + group.getName() + "'.");
    }

    symbol = RealCalcXml.attribute(parser, "symbol");
    if (symbol == null) {
      throw new IllegalArgumentException("Unit '" + name + "' in group '" + group.getName() + "' has no symbol defined.");
    }

    ratioText = RealCalcXml.attribute(parser, "ratio");
    if (ratioText == null) {
      throw new IllegalArgumentException("Unit '" + name + "' in group '" + group.getName() + "' has no ratio defined.");
    }

    try {

      ratio = RealCalcXml.parseNumber(ratioText);

    } catch (NumberFormatException ex) {

      throw new IllegalArgumentException("Error reading ratio for unit '" + name + "' in group '" + group.getName() + "'.");

    } catch (ArithmeticException ex) {

      throw new IllegalArgumentException("Error reading ratio for unit '" + name + "' in group '" + group.getName() + "' (" + ex.getMessage() + ").");

    }

    // Offset value is optional, defaults to zero...

    offsetText = RealCalcXml.attribute(parser, "offset");

    if (offsetText == null) {

      // An absent offset takes the calculator's shared zero value while offsetText stays null, so
      // nothing is written for it.
      offset = DecimalCalculator.DEFAULT_INSTANCE.zero;

    } else {

      try {

        offset = RealCalcXml.parseNumber(offsetText);

      } catch (NumberFormatException ex) {

        throw new IllegalArgumentException("Error reading offset for unit '" + name + "' in group '" + group.getName() + "'.");

      } catch (ArithmeticException ex) {

        throw new IllegalArgumentException("Error reading offset for unit '" + name + "' in group '" + group.getName() + "' (" + ex.getMessage() + ").");

      }

    }

    // Only the exact trimmed text "true" sets the flag; any other value, or a missing attribute,
    // leaves it false.
    inverse = "true".equals(RealCalcXml.attribute(parser, "inverse"));

  }

  void measureWidths(UnitWidths widths) {

    widths.nameWidth = Math.max(widths.nameWidth, name.length());
    widths.symbolWidth = Math.max(widths.symbolWidth, symbol.length());
    widths.ratioWidth = Math.max(widths.ratioWidth, ratioText.length());
    // Units without an offset leave offsetWidth unchanged, so it reflects only units that write
    // that attribute.
    if (offsetText != null) {
      widths.offsetWidth = Math.max(widths.offsetWidth, offsetText.length());
    }

  }

  void writeXml(StringBuilder xml, UnitWidths widths) {

    xml.append("  <unit");
    RealCalcXml.appendAttribute(xml, "name", name, widths.nameWidth);
    RealCalcXml.appendAttribute(xml, "symbol", symbol, widths.symbolWidth);
    RealCalcXml.appendAttribute(xml, "ratio", ratioText, widths.ratioWidth);
    if (offsetText != null) {
      RealCalcXml.appendAttribute(xml, "offset", offsetText, widths.offsetWidth);
    }
    if (inverse) {
      // A width of zero adds no padding after the flag.
      RealCalcXml.appendAttribute(xml, "inverse", "true", 0);
    }
    xml.append("/>\n");

  }

  /**
   * @param value   - the value to convert
   * @param from    - the unit the value is in
   * @param to      - the unit to convert to
   * @param numeric - the numeric context doing the arithmetic
   */
  public static CalcValue convert(CalcValue value, Unit from, Unit to, NumericContext numeric) {

    // Example with an inverse source: converting 4 from an inverse unit with ratio 1 and offset 0
    // into a unit with ratio 2 and offset 0 first takes 1/4 = 0.25, then (0.25 - 0) * (1 / 2) + 0
    // = 0.125.
    CalcValue temp = numeric.toReal(value);

    //
    // If source units are inverse then we reciprocate the value first,
    // store it in temp2...
    //
    CalcValue temp2 = from.inverse ? numeric.divide(numeric.one(), temp) : temp;

    //
    // The new result is (temp2 - from.offset) * (from.ratio / to.ratio) + to.offset
    //
    CalcValue result = numeric.add(
        numeric.multiply(
            numeric.subtract(
                temp2,
                from.offset
            ),
            numeric.divide(from.ratio, to.ratio)
        ),
        to.offset
    );

    //
    // If destination units are inverse, reciprocate the value now
    //
    return to.inverse ? numeric.divide(numeric.one(), result) : result;

  }

}
