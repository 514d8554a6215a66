/*
 * Collects the constant groups under the "constants" element and writes them back as indented XML.
 * parse reads parser events until the matching end tag or document end, handing each "group" start
 * tag to ConstantGroup, which consumes its own children. writeXml first measures all groups into
 * one ConstantWidths, then emits the header comment and each group, so columns line up across the
 * whole section.
 */
package uk.co.cylavik.calc.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The constant groups read from the "constants" element.
 */
public class Constants {

  /**
   * Fixed explanatory comment written into every output section; parse never sees it again,
   * because the pull parser's next() reports no comment events.
   */
  private static String HEADER_COMMENT = ""
    + "  <!-- Constant Data\n"
    + "  \n"
    + "  Each constant has the following attributes:\n"
    + "    name   - long name for the constant\n"
    + "    symbol - constant symbol or abbreviation\n"
    + "    value  - the numerical value of the constant\n"
    + "    units  - the value's units\n"
    + "  \n"
    + "  For symbol and units, use the '^' character to indicate superscript e.g. cm^2^\n"
    + "  and the '~' character to indicate subscript e.g. Z~0~\n"
    + "\n"
    + "-->\n";

  /**
   * Raw list holding only ConstantGroup objects; getConstantGroups returns this same list, so
   * changes made through it affect later writes.
   */
  private final List groups = new ArrayList();

  /**
   * @param parser - pull-parser for xml data, expected to be positioned just after the start of the "constants" element
   */
  public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {

    boolean complete = false;

    while (!complete) {

      switch (parser.next()) {

        case XmlPullParser.START_TAG:

          String elementName = parser.getName();

          if (elementName.equals("group")) {

            groups.add(new ConstantGroup(parser));

          } else {

            throw new IllegalArgumentException("Unknown element '" + elementName + "' in constants.");

          }
          break;

        case XmlPullParser.END_TAG:
          elementName = parser.getName();
          if (elementName.equals("constants")) {
            complete = true;
          }
          break;

        case XmlPullParser.END_DOCUMENT:
          complete = true;

      }

    }

  }

  public List getConstantGroups() {
    return groups;
  }

  void writeXml(StringBuilder xml) {

    // Measuring must finish over all groups before anything is written, because each attribute is
    // padded to the widest value found anywhere in the section.
    ConstantWidths widths = new ConstantWidths(this);

    Iterator i = groups.iterator();
    while (i.hasNext()) {
      ConstantGroup group = (ConstantGroup) i.next();
      group.measureWidths(widths);
    }

    xml.append("<constants>\n\n");

    xml.append(HEADER_COMMENT);

    i = groups.iterator();
    while (i.hasNext()) {
      ConstantGroup group = (ConstantGroup) i.next();
      group.writeXml(xml, widths);
    }

    xml.append("\n</constants>\n\n");

  }

}
