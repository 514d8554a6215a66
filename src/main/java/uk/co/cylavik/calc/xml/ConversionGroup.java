/*
 * Parses one "group" element of units that convert between each other, with optional help, and
 * writes it back. The constructor reads parser events until the group's end tag, passing each
 * "unit" start tag to Unit and handling a "help" element inline; any other child throws
 * IllegalArgumentException. addUnit keeps the hasOffset flag current as units arrive, while
 * hasInverse scans the units on each call. Writing follows the shared two-pass pattern:
 * measureWidths widens a UnitWidths, then writeXml pads attributes to it.
 */
package uk.co.cylavik.calc.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Represents a group of units which can all be converted between each other, with an optional
 * help label and help text.
 */
public class ConversionGroup {

  private final String name;
  private String helpLabel;
  private String helpText;
  private final List units;

  /**
   * Set once any added unit has a nonzero offset, and never cleared afterwards.
   */
  private boolean hasOffset;

  /**
   * @param parser - pull-parser for xml data, expected to be positioned just after the start of the "group" element
   */
  public ConversionGroup(XmlPullParser parser)
      throws IOException, XmlPullParserException {

    boolean complete = false;

    units = new ArrayList();
    hasOffset = false;

    name = RealCalcXml.attribute(parser, "name");
    if (name == null) {
      throw new IllegalArgumentException("Found conversion group with no 'name' attribute.");
    }

    while (!complete) {

      switch (parser.next()) {

        case XmlPullParser.START_TAG:

          String elementName = parser.getName();

          if (elementName.equals("unit")) {

            addUnit( new Unit(this, parser) );

          } else if (elementName.equals("help")) {

            // A missing or blank label falls back to "Help"; the label is kept only if non-empty
            // help text follows.
            helpLabel = RealCalcXml.attribute(parser, "label");
            if (helpLabel == null || helpLabel.length() == 0) {
              helpLabel = "Help";
            }

            // Takes the text event that comes straight after the help start tag; the closing help
            // tag then reaches the END_TAG case and is ignored there.
            if (parser.next() == XmlPullParser.TEXT) {
              helpText = parser.getText();
            }

            if (helpText == null) {
              helpText = null;
              helpLabel = null;
            } else {
              // Whitespace-only text counts as no help, so both fields become null and writeXml
              // then leaves out the help element.
              helpText = helpText.trim();
              if (helpText.length() == 0) {
                helpText = null;
                helpLabel = null;
              }
            }

          } else {

            throw new IllegalArgumentException("Unknown element '" + elementName + "' in group '" + name + "'.");

          }
          break;

        case XmlPullParser.END_TAG:
          elementName = parser.getName();
          if (elementName.equals("group")) {
            complete = true;
          }
          break;

        case XmlPullParser.END_DOCUMENT:
          complete = true;

      }

    }

  }

  public String getName() {
    return name;
  }

  public String getHelpText() {
    return helpText;
  }

  public String getHelpLabel() {
    return helpLabel;
  }

  /**
   * Checking the offset on insert lets hasOffset answer without a scan, unlike hasInverse.
   */
  public void addUnit(Unit unit) {
    units.add(unit);
    if (!unit.offset.isZero()) {
      hasOffset = true;
    }
  }

  public int getUnitCount() {
    return units.size();
  }

  public Unit getUnit(int index) {
    return (Unit) units.get(index);
  }

  public boolean hasOffset() {
    return hasOffset;
  }

  public boolean hasInverse() {
    Iterator i = units.iterator();
    while (i.hasNext()) {
      Unit unit = (Unit) i.next();
      if (unit.inverse) {
        return true;
      }
    }
    return false;
  }

  void measureWidths(UnitWidths widths) {

    Iterator i = units.iterator();
    while (i.hasNext()) {
      Unit unit = (Unit) i.next();
      unit.measureWidths(widths);
    }

  }

  void writeXml(StringBuilder xml, UnitWidths widths) {

    xml.append("\n<group name=\"");
    RealCalcXml.appendEscaped(xml, name);
    xml.append("\">\n");

    // Help is written only when text exists; the label is then non-null, because parsing sets or
    // clears both fields together.
    if (helpText != null) {
      xml.append("  <help label=\"");
      RealCalcXml.appendEscaped(xml, helpLabel);
      xml.append("\">");
      RealCalcXml.appendEscaped(xml, helpText);
      xml.append("</help>\n");
    }

    Iterator i = units.iterator();
    while (i.hasNext()) {
      Unit unit = (Unit) i.next();
      unit.writeXml(xml, widths);
    }

    xml.append("</group>\n");

  }

}
