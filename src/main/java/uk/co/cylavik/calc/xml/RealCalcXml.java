/*
 * Loads and saves one document holding conversion and constant data. Both loading constructors
 * call load, which builds an XmlPull parser and lets parse send the "conversions" and "constants"
 * sections to their owners. Any parsing or validation exception becomes a message read through
 * getError instead of being thrown. toXml rebuilds the whole document from the parsed objects, and
 * equals and hashCode compare that generated text. Static helpers parse the simple '*' and '/'
 * value expressions and write escaped, column-padded attributes for the section classes.
 */
package uk.co.cylavik.calc.xml;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import uk.co.cylavik.angle.CalcReal;

/**
 * Conversion and constant data read from, and written to, one "realcalc" xml document.
 */
public class RealCalcXml {

  private final Conversions conversions = new Conversions();
  private final Constants constants = new Constants();

  /**
   * Stays null after a successful load; after a failure it holds a readable message, and the
   * sections may then hold whatever was parsed before the failure.
   */
  private String error = null;

  public RealCalcXml() {
    // Empty
  }
  
  /**
   * Load xml data from the supplied input stream.
   *
   * @param in the input stream from which to load the XML data
   */
  public RealCalcXml(InputStream in) {
    load(new BufferedInputStream(in));
  }

  /**
   * Load xml data from the supplied string.
   *
   * @param xml the string from which to load the XML data
   */
  public RealCalcXml(String xml) {
    try {

      ByteArrayInputStream buffer = new ByteArrayInputStream(xml.getBytes("UTF-8"));

      load(new BufferedInputStream(buffer));

    } catch (UnsupportedEncodingException ex) {
      // We know the String encoding is supported, so this should never happen...
    }
  }

  public Conversions getConversions() {
    return conversions;
  }

  public Constants getConstants() {
    return constants;
  }

  public String getError() {
    return error;
  }

  private void load(InputStream in) {

    try {

      XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
      XmlPullParser parser = factory.newPullParser();
      // Passing null as the encoding leaves the parser to determine it from the input.
      parser.setInput(in, null);
      parse(parser);

    } catch (XmlPullParserException ex) {

      // The wrapped cause's message is preferred over the parser's own text whenever there is one.
      Throwable realCause = ex.getDetail();

      if (realCause != null && realCause.getMessage() != null) {

        setError("XML error:\n" + realCause.getMessage());

      } else if (ex.getMessage() != null) {

        // Strip the stream details from the end of the parser's message
        String message = ex.getMessage().replaceAll(" in java\\.io\\..*\\).*$", ")");

        setError("XML error:\n" + message);

      } else {

        setError("XML error:\n" + ex);

      }

    } catch (IllegalArgumentException ex) {

      // Validation failures from the section classes arrive as IllegalArgumentException and become
      // the error text instead of propagating.
      recordException(ex);

    } catch (IOException ex) {

      recordException(ex);

    } finally {
      try {
        // Closing in finally releases the stream whether parsing succeeded or failed; a failure to
        // close is ignored so it cannot replace the recorded error.
        in.close();
      } catch (IOException ignored) {
      }
    }

  }

  /**
   * @param parser - pull-parser for xml data
   */
  private void parse(XmlPullParser parser) throws IOException, XmlPullParserException {

    // Section elements are accepted only after the "realcalc" root has opened; before that, any
    // element throws.
    boolean inRead = false;
    boolean complete = false;

    while (!complete) {

      switch (parser.next()) {

        case XmlPullParser.START_TAG:

          String elementName = parser.getName();

          if (elementName.equals("realcalc")) {

            inRead = true;

          } else if (inRead && elementName.equals("conversions")) {

            // Each section parse consumes events up to its own end tag, so this loop resumes after
            // that section.
            conversions.parse(parser);

          } else if (inRead && elementName.equals("constants")) {

            constants.parse(parser);

          } else {

            throw new IllegalArgumentException("Unexpected element '" + elementName + "'");

          }
          break;

        case XmlPullParser.END_TAG:
          elementName = parser.getName();
          if (elementName.equals("realcalc")) {
            complete = true;
          }
          break;

        case XmlPullParser.END_DOCUMENT:
          complete = true;

      }

    }

  }

  private void recordException(Exception ex) {
    if (ex.getMessage() != null) {
      // A null message falls back to the exception's class name, so the error is never left null
      // after a failure.
      error = new String(ex.getMessage());
    } else {
      error = ex.getClass().getName();
    }
  }

  private void setError(String errorText) {
    error = errorText;
  }


  public String toXml() {

    StringBuilder xml = new StringBuilder();

    xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n\n");

    xml.append("<realcalc>\n");

    if (conversions != null) {
      conversions.writeXml(xml);
    }

    if (constants != null) {
      constants.writeXml(xml);
    }

    xml.append("\n</realcalc>\n");

    return xml.toString();

  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof RealCalcXml) {
      // Equality depends only on the generated XML, so two instances whose source texts differ in
      // form, even for the same numbers, are not equal.
      return toXml().equals(
          ((RealCalcXml) o).toXml()
      );
    } else {
      return super.equals(o);
    }
  }

  @Override
  public int hashCode() {
    return toXml().hashCode();
  }


  ////////////////////////////////////////////////////////////////////////////
  // Static Utility Methods
  ////////////////////////////////////////////////////////////////////////////

  public static CalcReal parseNumber(String text) {

    // Remove commas and spaces to get a formula that's easier to work with...

    text = text.replace(",", "");
    // Example: "1,000 * 2 / 4" becomes "1000*2/4" and splits into "1000", "2" and "4"; the
    // operators at positions 4 and 6 give (1000 * 2) / 4 = 500, evaluated left to right.
    text = text.replace(" ", "");

    // Split the formula into its operands on '*' and '/', then keep track of
    // the position of each operator in the text...

    String[] values = text.split("[*/]");

    CalcReal value = CalcReal.ofString(values[0], 10);
    int index = values[0].length();

    // Adding each operand's length plus one skips that operand and its operator, keeping index on
    // the next operator character.
    for (int i = 1; i < values.length; i++) {
      char operator = text.charAt(index);
      CalcReal operand = CalcReal.ofString(values[i], 10);
      if (operator == '*') {
        value = value.multiply(operand);
      } else if (operator == '/') {
        value = value.divide(operand);
      } else {
        throw new NumberFormatException("Invalid operator.");
      }
      index += values[i].length() + 1;
    }

    return value;

  }

  public static void appendAttribute(StringBuilder xml, String attributeName, String attributeValue, int stdWidth) {

    xml.append(' ').append(attributeName).append("=\"");
    appendEscaped(xml, attributeValue);
    xml.append('\"');
    // Pads after the closing quote by the shortfall from stdWidth, measured on the unescaped text;
    // a zero or negative shortfall adds no spaces.
    for (int i = 0, numSpaces = stdWidth - attributeValue.length(); i < numSpaces; i++) {
      xml.append(' ');
    }

  }

  public static void appendEscaped(StringBuilder xml, String text) {

    for (int i = 0, length = text.length(); i < length; i++) {
      char ch = text.charAt(i);
      switch (ch) {
        case '<':
          xml.append("&lt;");
          break;
        case '>':
          xml.append("&gt;");
          break;
        case '&':
          xml.append("&amp;");
          break;
        case '\'':
          xml.append("&apos;");
          break;
        case '"':
          xml.append("&quot;");
          break;
        default:
          xml.append(ch);
      }
    }

  }

  /**
   * Returns the trimmed value of the attribute with no namespace, or null when the attribute is
   * absent.
   */
  static String attribute(XmlPullParser parser, String name) {
    String value = parser.getAttributeValue(null, name);
    return value != null ? value.trim() : value;
  }

}
