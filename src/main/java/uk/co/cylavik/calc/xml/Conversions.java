/*
 * Collects the unit conversion groups under the "conversions" element and writes them back as XML.
 * parse consumes parser events until the closing "conversions" tag or document end, passing each
 * "group" start tag to ConversionGroup, which reads its own children; any other element throws
 * IllegalArgumentException. writeXml measures every group into a single UnitWidths before writing
 * anything, so unit attributes line up across all groups.
 */
package uk.co.cylavik.calc.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The unit conversion groups read from the "conversions" element.
 */
public class Conversions {

  /**
   * Worked example of the formula below: a source unit with ratio 2 and offset 10, converting 30
   * into a base unit with ratio 1 and offset 0, gives (30 - 10) * (2 / 1) + 0 = 40.
   */
  private static String HEADER_COMMENT = ""
    + "  <!-- Unit Conversion Data\n"
    + "  \n"
    + "  Each unit has the following attributes:\n"
    + "    name   - long name for displaying on the 'from unit' dialog\n"
    + "    symbol - unit symbol or abbreviation, use '^' character to indicate superscript e.g. cm^2^\n"
    + "    ratio  - the ratio of this unit to the base unit\n"
    + "    offset - (optional) the offset from zero, used where units are not a simple ratio e.g. temperature\n"
    + "  \n"
    + "  The values specified for ratio and offset can be simple expressions containing '*' or '/' for\n"
    + "  multiply and divide. No other operators are supported.\n"
    + "  \n"
    + "  For each group, choose a base unit which will have a ratio of 1.0 and an offset of 0.0\n"
    + "    - for all other units in the group, set the ratio of the unit relative to the base unit\n"
    + "  \n"
    + "  Conversion from source unit 'src' to destination unit 'dst' is as follows:\n"
    + "    result = (input - src.offset) * (src.ratio / dst.ratio) + dst.offset\n"
    + "\n"
    + "-->\n";

  /**
   * Raw list of ConversionGroup objects in document order, returned directly by
   * getConversionGroups.
   */
  private final List groups = new ArrayList();

  /**
   * @param parser - pull-parser for xml data, expected to be positioned just after the start of the "conversions" element
   */
  public void parse(XmlPullParser parser)
      throws IOException, XmlPullParserException {

    boolean complete = false;

    while (!complete) {

      switch (parser.next()) {

        case XmlPullParser.START_TAG:

          String elementName = parser.getName();

          if (elementName.equals("group")) {

            groups.add(new ConversionGroup(parser));

          } else {

            throw new IllegalArgumentException("Unknown element '" + elementName + "' in conversions.");

          }
          break;

        case XmlPullParser.END_TAG:
          elementName = parser.getName();
          // Group end tags are consumed inside ConversionGroup, so the first end tag with this
          // name closes the section.
          if (elementName.equals("conversions")) {
            complete = true;
          }
          break;

        case XmlPullParser.END_DOCUMENT:
          complete = true;

      }

    }

  }

  public List getConversionGroups() {
    return groups;
  }

  void writeXml(StringBuilder xml) {

    // One widths object covers every group, so padding comes from the longest text in the whole
    // section.
    UnitWidths widths = new UnitWidths(this);

    Iterator i = groups.iterator();
    while (i.hasNext()) {
      ConversionGroup group = (ConversionGroup) i.next();
      group.measureWidths(widths);
    }

    xml.append("<conversions>\n\n");

    xml.append(HEADER_COMMENT);

    i = groups.iterator();
    while (i.hasNext()) {
      ConversionGroup group = (ConversionGroup) i.next();
      group.writeXml(xml, widths);
    }

    xml.append("\n</conversions>\n\n");

  }

}
