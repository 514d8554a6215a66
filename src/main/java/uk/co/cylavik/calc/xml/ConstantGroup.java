/*
 * Parses a named group of constants from a "group" element and writes it back out. The constructor
 * consumes parser events itself, building a Constant for each "cnst" start tag and stopping at the
 * closing "group" tag or at document end, so on return the parser sits past this group. Any other
 * child element stops parsing with IllegalArgumentException.
 */
package uk.co.cylavik.calc.xml;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ConstantGroup {

  private final String name;
  /**
   * Raw list holding only Constant objects, in document order; getConstant casts each one on read.
   */
  private final List constants = new ArrayList();

  /**
   * @param parser - pull-parser for xml data, expected to be positioned just after the start of the "group" element
   */
  public ConstantGroup(XmlPullParser parser) throws IOException, XmlPullParserException {

    name = RealCalcXml.attribute(parser, "name");
    if (name == null) {
      throw new IllegalArgumentException("Found constant group with no 'name' attribute.");
    }

    boolean complete = false;
    while (!complete) {

      switch (parser.next()) {

        case XmlPullParser.START_TAG:

          String elementName = parser.getName();

          if (elementName.equals("cnst")) {

            addConstant( new Constant(this, parser) );

          } else {

            throw new IllegalArgumentException("Unknown element '" + elementName + "' in group '" + name + "'.");

          }
          break;

        case XmlPullParser.END_TAG:
          elementName = parser.getName();
          // End tags of the "cnst" elements also arrive here and are ignored; only the group's own
          // end tag stops the loop.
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

  public void addConstant(Constant constant) {
    constants.add(constant);
  }

  public int getConstantCount() {
    return constants.size();
  }

  public Constant getConstant(int index) {
    return (Constant) constants.get(index);
  }


  /**
   * Must run on every group before any writeXml call, so that all groups share the same padded
   * columns.
   */
  void measureWidths(ConstantWidths widths) {

    Iterator i = constants.iterator();
    while (i.hasNext()) {
      Constant constant = (Constant) i.next();
      constant.measureWidths(widths);
    }

  }

  void writeXml(StringBuilder xml, ConstantWidths widths) {

    xml.append("\n<group name=\"");
    RealCalcXml.appendEscaped(xml, name);
    xml.append("\">\n");

    Iterator i = constants.iterator();
    while (i.hasNext()) {
      Constant constant = (Constant) i.next();
      constant.writeXml(xml, widths);
    }

    xml.append("</group>\n");

  }

}
