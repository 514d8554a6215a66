/*
 * Holds one physical constant read from a "cnst" element, keeping both the parsed numeric value
 * and the original value text so it can be written back unchanged. The constructor reads its
 * attributes from a parser positioned on that start tag and throws IllegalArgumentException on any
 * missing attribute or unparseable value. Writing takes two passes: measureWidths first widens the
 * shared column widths, then writeXml pads each attribute to those widths.
 */
package uk.co.cylavik.calc.xml;

import org.xmlpull.v1.XmlPullParser;

import uk.co.cylavik.angle.CalcReal;

public class Constant {

  public final ConstantGroup group; // * parent
  public final String name; // * required
  public final String symbol; // * required
  public final String units; // * required
  /**
   * Kept alongside value so writeXml writes back the exact source expression, such as a product or
   * quotient, rather than a reformatted number.
   */
  private final String valueText; // * required
  public final CalcReal value; // * required

  public Constant(ConstantGroup group, XmlPullParser parser) {

    this.group = group;

    name = RealCalcXml.attribute(parser, "name");
    if (name == null) {
      throw new IllegalArgumentException("Found constant with no name in group '" + group.getName() + "'.");
    }

    symbol = RealCalcXml.attribute(parser, "symbol");
    if (symbol == null) {
      throw new IllegalArgumentException("Constant '" + name + "' in group '" + group.getName() + "' has no symbol defined.");
    }

    units = RealCalcXml.attribute(parser, "units");
    if (units == null) {
      throw new IllegalArgumentException("Constant '" + name + "' in group '" + group.getName() + "' has no units defined.");
    }

    valueText = RealCalcXml.attribute(parser, "value");
    if (valueText == null) {
      throw new IllegalArgumentException("Constant '" + name + "' in group '" + group.getName() + "' has no value defined.");
    }

    try {

      // Number-format and arithmetic failures are both rethrown as IllegalArgumentException, so
      // callers handle one exception type that names the constant and its group.
      value = RealCalcXml.parseNumber(valueText);

    } catch (NumberFormatException ex) {

      throw new IllegalArgumentException("Error reading value for constant '" + name + "' in group '" + group.getName() + "'.");

    } catch (ArithmeticException ex) {

      throw new IllegalArgumentException("Error reading value for constant '" + name + "' in group '" + group.getName() + "' (" + ex.getMessage() + ").");

    }

  }

  void measureWidths(ConstantWidths widths) {

    // Each width can only grow, so once every constant has been measured it holds the length of
    // the longest text in that column.
    widths.nameWidth = Math.max(widths.nameWidth, name.length());
    widths.symbolWidth = Math.max(widths.symbolWidth, symbol.length());
    widths.unitsWidth = Math.max(widths.unitsWidth, units.length());
    widths.valueWidth = Math.max(widths.valueWidth, valueText.length());

  }

  void writeXml(StringBuilder xml, ConstantWidths widths) {

    xml.append("  <cnst");
    RealCalcXml.appendAttribute(xml, "name", name, widths.nameWidth);
    RealCalcXml.appendAttribute(xml, "symbol", symbol, widths.symbolWidth);
    RealCalcXml.appendAttribute(xml, "value", valueText, widths.valueWidth);
    RealCalcXml.appendAttribute(xml, "units", units, widths.unitsWidth);
    xml.append("/>\n");

  }

}
