/*
 * Drives CalcEngine one key at a time through the same calls the activity uses, with FakeView
 * acting as both the display and the key handler. setUp gives each test a fresh engine, and keys
 * feeds Key values to handleKey in order. The view's rows hold what the engine pushes: row 0 is
 * the X line and rows 1 to 3 are the stack levels above it. The latest annunciator settings are
 * kept in flags, and any key the engine passes on instead of handling lands in sink. The tests run
 * under Robolectric.
 */
package uk.co.cylavik.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.RpnStyle;
import uk.co.cylavik.calc.engine.AngleMode;
import uk.co.cylavik.calc.settings.MapSettings;
import uk.co.cylavik.calc.xml.ConversionGroup;
import uk.co.cylavik.calc.xml.Constant;
import uk.co.cylavik.calc.xml.ConstantGroup;
import uk.co.cylavik.calc.xml.RealCalcXml;
import uk.co.cylavik.calc.xml.Unit;

/** The engine's jobs driven through CalcEngine as the activity drives it. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {

  /** Records what the engine shows: four rows, the flags and the keys sent to the sink. */
  static class FakeView implements CalculatorView, KeyHandler {
    /**
     * Row 0 is X. showResult writes a formatted result into any row, and clearLine blanks a row to
     * "", which the RPN tests read as an empty level.
     */
    final String[] rows = new String[4];
    ViewSettings flags;
    final List<Key> sink = new ArrayList<>();

    /**
     * Square brackets mark an entry still being typed, so "[5]" can be told apart from a finished
     * result such as "5.".
     */
    public void setEntry(DisplayEntry value, Calculator settings) { rows[0] = "[" + value.getText() + "]"; }
    /**
     * Only the most recent settings object is kept, so flag checks see the state after the last
     * key.
     */
    public void updateAnnunciators(ViewSettings settings, Calculator calc) { flags = settings; }
    public void setOperator(Key key) {}
    public void setAwaiting(boolean x, boolean y) {}
    public void showResult(CalcValue value, int index, Calculator calc) {
      StringBuilder sb = new StringBuilder();
      value.apply(sb, calc.getSnapshot());
      rows[index] = sb.toString();
    }
    public void setLabels(String... labels) {}
    public void clearLine(int index) { rows[index] = ""; }
    public void refresh() {}
    public boolean isStyled() { return true; }
    /**
     * Keys the engine hands out, such as ANS, are recorded here instead of being acted on.
     */
    public void handleKey(Key key) { sink.add(key); }
  }

  CalcEngine engine;
  FakeView view;

  @Before
  public void setUp() {
    engine = new CalcEngine(false);
    view = new FakeView();
    engine.setView(view);
    engine.setKeyHandler(view);
  }

  void keys(Key... keys) {
    for (Key k : keys) engine.handleKey(k);
  }

  String x() {
    return view.rows[0];
  }

  @Test
  public void algebraicKeys() {
    // 2 + 3 × 4 gives 14, so multiplication is done before addition in algebraic mode.
    keys(Key.KP2, Key.ADD, Key.KP3, Key.MUL, Key.KP4, Key.EQU);
    assertEquals("14.", x());
    keys(Key.CLR, Key.KP2, Key.MUL, Key.OBKT, Key.KP3, Key.ADD);
    assertEquals(1, view.flags.bracketDepth); // bracket depth
    keys(Key.KP4, Key.CBKT, Key.EQU);
    assertEquals("14.", x());
    // 200 + 10% gives 220: the percent becomes 10% of the left operand, which is 20, before the
    // addition.
    keys(Key.CLR, Key.KP2, Key.KP0, Key.KP0, Key.ADD, Key.KP1, Key.KP0, Key.PC, Key.EQU);
    assertEquals("220.", x());
    // pressing + twice turns on repeat, so each = adds 3 again
    keys(Key.CLR, Key.KP2, Key.ADD, Key.ADD, Key.KP3, Key.EQU, Key.EQU);
    assertEquals("8.", x());
    // sin 30 gives 0.5, so the default angle mode is degrees.
    keys(Key.CLR, Key.KP3, Key.KP0, Key.SIN);
    assertEquals("0.5", x());
    KeyStateMap states = engine.getKeyStates();
    // SHIFT is sent first, so the next event, which carries both the SIN and ASIN states, acts as
    // ASIN: asin 0.5 gives 30.
    engine.handleEvent(states.getState(Key.SHIFT), null, false);
    engine.handleEvent(states.getState(Key.SIN), states.getState(Key.ASIN), false);
    assertEquals("30.", x());
    // DEL removes the last typed digit; typing 57 then DEL leaves the entry "[5]" still open.
    keys(Key.CLR, Key.KP5, Key.KP7, Key.DEL);
    assertEquals("[5]", x());
  }

  @Test
  public void rpnKeys() {
    engine.getModeManager().setCalcType(CalcType.RPN);
    // In RPN, 8 ENTER 2 ÷ leaves 4 in X with nothing above it, so row 1 is blank.
    keys(Key.KP8, Key.ENTER, Key.KP2, Key.DIV);
    assertEquals("4.", x());
    assertEquals("", view.rows[1]);
    // LSTX brings back the last X operand, 2, and lifts 4 into Y.
    keys(Key.LSTX);
    assertEquals("2.", x());
    assertEquals("4.", view.rows[1]);
    // After 1 ENTER 2 ENTER 3 the stack reads 3, 2, 1 from X upward; SWAPXY exchanges the bottom
    // two, giving X=2 and Y=3.
    keys(Key.CLR, Key.KP1, Key.ENTER, Key.KP2, Key.ENTER, Key.KP3, Key.SWAPXY);
    assertEquals("2.", x());
    assertEquals("3.", view.rows[1]);
    // ROLL rotates the stack down: 2, 3, 1 becomes 3, 1, 2, so level 3 shows 2.
    keys(Key.ROLL);
    assertEquals("3.", x());
    assertEquals("2.", view.rows[2]);
    keys(Key.DROP);
    assertEquals("1.", x());
    // UNDO reverses the DROP and brings back X=3 over Y=1.
    keys(Key.UNDO);
    assertEquals("3.", x());
    assertEquals("1.", view.rows[1]);
    // RPN percent takes 15% of Y=200, which is 30, and leaves 200 in Y; SQR then squares X to give
    // 900.
    keys(Key.CLR, Key.KP2, Key.KP0, Key.KP0, Key.ENTER, Key.KP1, Key.KP5, Key.PC, Key.SQR);
    assertEquals("900.", x());
    assertEquals("200.", view.rows[1]);
  }

  @Test
  public void rpnStackLiftAndDelete() {
    engine.getModeManager().setCalcType(CalcType.RPN);
    engine.getModeManager().setRpnStyle(RpnStyle.XYZT);
    // a one-digit entry after a result lifts the stack
    keys(Key.KP2, Key.ENTER, Key.KP3, Key.ADD, Key.KP4, Key.MUL);
    assertEquals("20.", x());
    // DEL takes a digit off the entry and leaves the stack alone
    keys(Key.KP1, Key.KP2, Key.DEL);
    assertEquals("[1]", x());
    assertEquals("20.", view.rows[1]);
    // XYZT keeps four levels, copying T down as the stack drops
    keys(Key.CLR, Key.KP1, Key.ENTER, Key.KP2, Key.ENTER, Key.KP3, Key.ENTER, Key.KP4, Key.ENTER, Key.KP5,
        Key.ADD, Key.ADD, Key.ADD);
    // Five entries overflow four levels, so 1 is lost. Then 5 + 4 = 9, + 3 = 12, + 2 = 14, and T
    // still holds the copied 2.
    assertEquals("14.", x());
    assertEquals("2.", view.rows[3]);
  }

  @Test
  public void algebraicPrecedence() {
    // 1 + 2 × 3^2 - 4 = 1 + 18 - 4 = 15: power binds tighter than multiply, and multiply binds
    // tighter than add and subtract.
    keys(Key.KP1, Key.ADD, Key.KP2, Key.MUL, Key.KP3, Key.POW, Key.KP2, Key.SUB, Key.KP4, Key.EQU);
    assertEquals("15.", x());
    // ((1 + 2) × 3) ÷ 9 gives 1, so nested brackets are closed in order.
    keys(Key.CLR, Key.OBKT, Key.OBKT, Key.KP1, Key.ADD, Key.KP2, Key.CBKT, Key.MUL, Key.KP3, Key.CBKT, Key.DIV,
        Key.KP9, Key.EQU);
    assertEquals("1.", x());
  }

  @Test
  public void radixKeys() {
    engine.getModeManager().setRadixModesEnabled(true);
    // The HEX key takes effect only because radix modes were switched on first: FF AND 3C gives
    // 3C, F0 OR 0F gives FF, and FF XOR 0F gives F0.
    keys(Key.HEX, Key.KPF, Key.KPF, Key.AND, Key.KP3, Key.KPC, Key.EQU);
    assertEquals("3C.", x());
    keys(Key.CLR, Key.KPF, Key.KP0, Key.OR, Key.KP0, Key.KPF, Key.EQU);
    assertEquals("FF.", x());
    keys(Key.CLR, Key.KPF, Key.KPF, Key.XOR, Key.KP0, Key.KPF, Key.EQU);
    assertEquals("F0.", x());
    // ASL shifts left by the typed count: 1 shifted by 4 gives 0x10.
    keys(Key.CLR, Key.KP1, Key.ASL, Key.KP4, Key.EQU);
    assertEquals("10.", x());
    // 5 squared is 25, which reads 19 in hex; BIN then shows it as 11001, grouped in fours from
    // the right as 1,1001.
    keys(Key.CLR, Key.KP5, Key.SQR);
    assertEquals("19.", x());
    keys(Key.BIN);
    assertEquals("1,1001.", x());
  }

  @Test
  public void integerWordSize() {
    engine.getModeManager().setRadixModesEnabled(true);
    // NOT 1 inside the 48-bit word gives FFFF,FFFF,FFFE, and ROR moves the low bit of 1 to the
    // top, giving 8000,0000,0000.
    keys(Key.HEX, Key.KP1, Key.NOT);
    assertEquals("FFFF,FFFF,FFFE.", x());
    keys(Key.CLR, Key.KP1, Key.ROR);
    assertEquals("8000,0000,0000.", x());
    keys(Key.CLR, Key.KP7);
    // 7 followed by eleven Fs is 7FFF,FFFF,FFFF, the largest positive signed 48-bit value, so
    // adding 1 gives an error value instead of wrapping.
    for (int i = 0; i < 11; i++) keys(Key.KPF);
    keys(Key.ADD, Key.KP1, Key.EQU);
    assertTrue(engine.getState().getTopValue().isError());
  }

  @Test
  public void memoryAndHistory() {
    CalculatorEngine state = engine.getState();
    // CLR clears the display but not memory, so MR recalls the 7 stored by MS.
    keys(Key.KP7, Key.MS, Key.CLR, Key.MR);
    assertEquals("7.", x());
    assertTrue(view.flags.memoryFilled); // the M annunciator
    // M+ adds 3 to give 10 in memory, M- takes away 4 to give 6, and MR shows 6.
    keys(Key.KP3, Key.MP, Key.KP4, Key.MM, Key.MR);
    assertEquals("6.", x());
    // Writing slot 9 directly grows the memory list to ten entries.
    state.setMemoryItem(9, state.getResult());
    assertEquals(10, state.getMemorySize());
    assertEquals("6", state.getMemoryItem(9).toString());
    // Each = adds one history entry, and index 0 is the newest, 20; recallHistory(1) therefore
    // shows the older result, 5.
    keys(Key.KP2, Key.ADD, Key.KP3, Key.EQU, Key.KP4, Key.MUL, Key.KP5, Key.EQU);
    assertEquals(2, state.getHistorySize());
    assertEquals("20", state.getHistoryItem(0).toString());
    state.recallHistory(1);
    assertEquals("5.", x());
    // ANS is not handled inside the engine; it is passed to the key handler, which here is the
    // sink.
    keys(Key.ANS);
    assertEquals(Key.ANS, view.sink.get(0));
  }

  @Test
  public void formatKeys() {
    // The first FSE press gives a fixed-places format, where setDigits(2) shows 0.67; the second
    // gives scientific notation with a signed three-digit exponent.
    keys(Key.KP2, Key.DIV, Key.KP3, Key.EQU);
    assertEquals("0.666666667", x());
    keys(Key.FSE);
    engine.getState().setDigits(2);
    assertEquals("0.67", x());
    keys(Key.FSE);
    assertEquals("6.67e-001", x());
    // DRGC changes the angle mode and converts the shown value with it: 180 degrees become pi
    // radians, still in scientific format. DRG then changes only the mode to GRD and leaves the
    // value alone.
    keys(Key.CLR, Key.KP1, Key.KP8, Key.KP0, Key.DRGC);
    assertEquals(AngleMode.RAD, engine.getModeManager().getAngleMode());
    assertEquals("3.14e000", x());
    keys(Key.DRG);
    assertEquals(AngleMode.GRD, engine.getModeManager().getAngleMode());
    assertEquals("3.14e000", x());
  }

  @Test
  public void conversionsAndConstants() {
    String xml = "<realcalc><conversions><group name=\"Length\">"
        + "<unit name=\"metre\" symbol=\"m\" ratio=\"1\"/><unit name=\"kilometre\" symbol=\"km\" ratio=\"1000\"/>"
        + "</group></conversions><constants><group name=\"Maths\">"
        + "<cnst name=\"two\" symbol=\"t\" units=\"none\" value=\"2.5\"/></group></constants></realcalc>";
    // loadDefaultConversions parses the stream, and getActiveData returns the parsed result, which
    // has no error for this XML.
    engine.loadDefaultConversions(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    RealCalcXml data = engine.getActiveData();
    assertNull(data.getError());
    ConversionGroup length = (ConversionGroup) data.getConversions().getConversionGroups().get(0);
    CalculatorEngine state = engine.getState();
    keys(Key.KP3);
    // showValue puts the converted value on X: 3 km becomes 3,000 m, computed with the engine from
    // state.preferences.
    state.showValue(Unit.convert(state.getResult(), length.getUnit(1), length.getUnit(0),
        state.preferences.getEngine()));
    assertEquals("3,000.", x());
    ConstantGroup maths = (ConstantGroup) data.getConstants().getConstantGroups().get(0);
    Constant two = maths.getConstant(0);
    // A shown constant becomes the current operand, so 2.5 × 2 gives 5.
    state.showValue(two.value);
    keys(Key.MUL, Key.KP2, Key.EQU);
    assertEquals("5.", x());
  }

  @Test
  public void stateSavedAndRestored() {
    engine.getModeManager().setCalcType(CalcType.RPN);
    // After 1 ENTER 2 ENTER 3 ×, X holds 6 over 1. Typing 7 lifts the stack, and MS stores it.
    // Typing 4 lifts again, leaving the open entry 4 over 7, 6 and 1.
    keys(Key.KP1, Key.ENTER, Key.KP2, Key.ENTER, Key.KP3, Key.MUL, Key.KP7, Key.MS, Key.KP4);
    MapSettings settings = new MapSettings();
    // Settings and state are written into the same MapSettings store, which is then read back in
    // the same order.
    engine.saveSettings(settings);
    engine.saveState(settings);
    settings.put("calcType", CalcType.RPN); // written by the settings screen, not by the engine

    // setUp replaces both the engine and the view, so everything checked after this comes from the
    // stored settings alone.
    setUp();
    engine.loadSettings(settings);
    engine.loadState(settings);
    assertEquals("[4]", x());
    assertEquals("7.", view.rows[1]);
    assertEquals("6.", view.rows[2]);
    assertEquals("7", engine.getState().getMemoryItem(0).toString());
    assertEquals("6", engine.getState().getHistoryItem(0).toString());
    keys(Key.ADD);
    // The restored open entry 4 is added to Y=7, giving 11.
    assertEquals("11.", x());
  }
}
