/*
 * Exercises the calculation core directly, with no view. Each test takes a NumericContext from one
 * shared Calculator, runs operations on parsed values and renders the result through show. Because
 * show reads the calculator's format snapshot only when it renders, the mode setters called on
 * calc (display mode, places, grouping, radix) change how later results print. For that reason
 * each test sets its modes before it shows anything. The data-file tests parse inline XML with
 * RealCalcXml and feed its units and constants back through the same engine, and the last test
 * restores modes from a MapSettings store.
 */
package uk.co.cylavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import uk.co.cylavik.angle.CalcInteger;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.calc.AutoRepeatMode;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.DigitGroupingMode;
import uk.co.cylavik.calc.DisplayMode;
import uk.co.cylavik.calc.engine.AngleMode;
import uk.co.cylavik.calc.engine.FixedContext;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumericContext;
import uk.co.cylavik.calc.settings.MapSettings;
import uk.co.cylavik.calc.xml.ConstantGroup;
import uk.co.cylavik.calc.xml.ConversionGroup;
import uk.co.cylavik.calc.xml.RealCalcXml;
import uk.co.cylavik.calc.xml.Unit;

/** The calculation core: decimal and integer engines, fractions, DMS, data file, settings. */
public class CoreTest {

  /**
   * JUnit 4 builds a new test instance for each test method, so every test gets its own Calculator
   * and may change its modes freely.
   */
  private final Calculator calc = new Calculator();

  /**
   * Renders a value the way the display would: apply appends text using the snapshot taken at this
   * moment, so the current display mode, places, grouping and radix decide the text, e.g. "3.14"
   * after FIX with 2 places.
   */
  private String show(CalcValue value) {
    StringBuilder sb = new StringBuilder();
    value.apply(sb, calc.getSnapshot());
    return sb.toString();
  }

  @Test
  public void decimalArithmeticAndFunctions() {
    NumericContext c = calc.getEngine();
    // 0.1 + 0.2 shows exactly "0.3", and 1/3 shows nine places in the default format; whole
    // results end in a bare point, as in "1.".
    assertEquals("0.3", show(c.add(c.parse("0.1"), c.parse("0.2"))));
    assertEquals("0.333333333", show(c.divide(c.one(), c.parse("3"))));
    // The angle mode is passed to sin on each call rather than read from the calculator, so DEG
    // applies here only.
    assertEquals("0.5", show(c.sin(c.parse("30"), AngleMode.DEG)));
    assertEquals("1.", show(c.ln(c.euler())));
    // Dividing by zero gives a value that renders as "Error." instead of throwing, so errors flow
    // through show like any result.
    assertEquals("Error.", show(c.divide(c.one(), c.zero())));
  }

  @Test
  public void eachDecimalKeyReachesItsOperation() {
    NumericContext c = calc.getEngine();
    // The default STD format groups thousands with commas and ends whole numbers with a point,
    // e.g. 2^10 shows as "1,024.".
    assertEquals("1,024.", show(c.pow(c.parse("2"), c.parse("10"))));
    assertEquals("3.", show(c.root(c.parse("27"), c.parse("3"))));
    assertEquals("10.", show(c.combinations(c.parse("5"), c.parse("2"))));
    assertEquals("20.", show(c.permutations(c.parse("5"), c.parse("2"))));
    assertEquals("120.", show(c.factorial(c.parse("5"))));
    assertEquals("1,000.", show(c.pow10(c.parse("3"))));
    assertEquals("3.141592654", show(c.pi()));
  }

  @Test
  public void displayFormatsAndGrouping() {
    NumericContext c = calc.getEngine();
    // With FIX and 2 places pi rounds to "3.14"; with INDIAN grouping the last three digits form
    // one group and the rest go in pairs, so 1234567 becomes 12,34,567.
    calc.setDisplayMode(DisplayMode.FIX);
    calc.setPlaces(2);
    assertEquals("3.14", show(c.pi()));
    calc.setDisplayMode(DisplayMode.STD);
    calc.setDigitGroupingMode(DigitGroupingMode.INDIAN);
    assertEquals("12,34,567.", show(c.parse("1234567")));
  }

  @Test
  public void hexBitOperations() {
    // The engine is fetched only after the radix is set, because getEngine then returns the
    // integer FixedContext rather than the decimal one.
    calc.setRadixModesEnabled(true);
    calc.setRadix(16);
    NumericContext h = calc.getEngine();
    assertTrue(h instanceof FixedContext);
    assertEquals("30.", show(h.bitAnd(h.parse("F0"), h.parse("3C"))));
    // NOT of 0 shows twelve hex F digits in groups of four, which is a 48-bit word.
    assertEquals("FFFF,FFFF,FFFF.", show(h.bitNot(h.parse("0"))));
    // A full 64-bit word keeps its sign bit.
    assertEquals("-4", CalcInteger.of(-2).shiftLeft(CalcInteger.ONE, 64).toString());
  }

  @Test
  public void integerKeysReachTheirOperationsWithinTheWidth() {
    calc.setRadixModesEnabled(true);
    calc.setRadix(16);
    NumericContext h = calc.getEngine();
    // Inputs and outputs are base 16: A squared is 100, shown as 64; the square root of 0x10 (16)
    // is 4; and 2^3 is 8.
    assertEquals("64.", show(h.square(h.parse("A"))));
    assertEquals("4.", show(h.sqrt(h.parse("10"))));
    assertEquals("8.", show(h.pow(h.parse("2"), h.parse("3"))));
    // 2^48 does not fit the signed 48-bit width.
    assertEquals("Error.", show(h.pow(h.parse("2"), h.parse("30"))));
  }

  @Test
  public void fractionsStayExact() {
    NumericContext c = calc.getEngine();
    // Fractions stay exact both as Fraction objects and through the decimal engine when they are
    // typed as a/b: 1/2 + 1/3 = 3/6 + 2/6 = 5/6.
    assertEquals("5/6", Fraction.parse("1/2").add(Fraction.parse("1/3")).toString());
    assertEquals("5/6", show(c.add(c.parse("1/2"), c.parse("1/3"))));
    // Over sixths, 7/2 mod 1/3 is 21/6 mod 2/6, which leaves 1/6; the square root of 1/4 also
    // stays the exact 1/2.
    assertEquals("1/6", show(c.modulo(c.parse("7/2"), c.parse("1/3"))));
    assertEquals("1/2", show(c.sqrt(c.parse("1/4"))));
  }

  @Test
  public void dmsValues() {
    NumericContext c = calc.getEngine();
    // Degrees and minutes parse into a DMS value that prints seconds with two decimals by default.
    // Adding 0°45' carries minutes into degrees: 30' + 45' = 75' = 1°15'.
    CalcValue angle = c.parse("10\u00b030'");
    assertEquals("10\u00b030'00.00\"", show(angle));
    assertEquals("11\u00b015'00.00\"", show(c.add(angle, c.parse("0\u00b045'"))));
    assertEquals(16, angle.toRadix(16).radix());
    // Six places of seconds: 10^6 units a second, 3.6 * 10^9 a degree, past an int.
    NumberFormat format = calc.getSnapshot();
    // precision is set directly on the snapshot object that is passed to apply below, so only that
    // rendering prints six places of seconds.
    format.precision = 14;
    StringBuilder sb = new StringBuilder();
    angle.apply(sb, format);
    assertEquals("10\u00b030'00.000000\"", sb.toString());
  }

  /**
   * A minimal data file. Length has kilometre at ratio 1000 to the metre. Each temperature unit
   * has both a ratio and an offset, and Fahrenheit's ratio is written as the fraction 5/9. The one
   * constant's value has spaces between its digit groups.
   */
  private static final String DATA = "<realcalc><conversions>"
      + "<group name='Length'><unit name='Metre' symbol='m' ratio='1'/><unit name='Kilometre' symbol='km' ratio='1000'/></group>"
      + "<group name='Temperature'><unit name='Celsius' symbol='C' ratio='1' offset='-273.15'/>"
      + "<unit name='Fahrenheit' symbol='F' ratio='5/9' offset='-459.67'/></group>"
      + "</conversions><constants><group name='Universal'>"
      + "<cnst name='Speed of light' symbol='c' units='m/s' value='299 792 458'/></group></constants></realcalc>";

  @Test
  public void conversionsAndConstantsFromData() {
    RealCalcXml data = new RealCalcXml(DATA);
    assertEquals(null, data.getError());
    NumericContext c = calc.getEngine();
    ConversionGroup length = (ConversionGroup) data.getConversions().getConversionGroups().get(0);
    // Unit 1 is kilometre and unit 0 is metre, so 2.5 km converts to 2,500 m.
    assertEquals("2,500.", show(Unit.convert(c.parse("2.5"), length.getUnit(1), length.getUnit(0), c)));
    ConversionGroup temperature = (ConversionGroup) data.getConversions().getConversionGroups().get(1);
    // The offsets put both scales on a shared zero: 212 + 459.67 = 671.67, times 5/9 gives 373.15,
    // and 373.15 - 273.15 gives the expected 100.
    assertEquals("100.", show(Unit.convert(c.parse("212"), temperature.getUnit(1), temperature.getUnit(0), c)));
    ConstantGroup universal = (ConstantGroup) data.getConstants().getConstantGroups().get(0);
    // The spaces inside the constant's value are accepted, and the value renders as 299,792,458.
    assertEquals("299,792,458.", show(universal.getConstant(0).value));
  }

  @Test
  public void badDataReportsTheError() {
    String xml = "<realcalc><conversions><group name='x'><unit name='a' symbol='b'/></group></conversions></realcalc>";
    // A unit with no ratio does not throw. The constructor records a message that names both the
    // unit and its group, and getError returns it.
    assertEquals("Unit 'a' in group 'x' has no ratio defined.", new RealCalcXml(xml).getError());
  }

  @Test
  public void restoreSettingsAppliesStoredModes() {
    MapSettings settings = new MapSettings();
    settings.put("calcType", CalcType.RPN);
    settings.put("radixModesEnabled", true);
    settings.put("radix", 16);
    // Older versions stored auto repeat as a boolean.
    settings.put("autoRepeatMode", true);
    // The stored boolean true for autoRepeatMode is read as ALWAYS_ENABLED.
    calc.restoreSettings(settings, true);
    assertEquals(CalcType.RPN, calc.getCalcType());
    assertEquals(16, calc.getRadix());
    assertEquals(AutoRepeatMode.ALWAYS_ENABLED, calc.getAutoRepeatMode());
  }
}
