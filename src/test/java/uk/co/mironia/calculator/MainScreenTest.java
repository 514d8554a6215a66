package uk.co.mironia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.mironia.calculator.Keypads.button;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Menu;
import android.widget.PopupMenu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.engine.Key;
import uk.co.mironia.RealCalc.Calculator;
import uk.co.mironia.calculator.display.MonospaceDisplay;
import uk.co.mironia.calculator.display.SegmentDisplay;
import uk.co.mironia.calculator.keypad.CalcButton;

/** The main screen's jobs, pressed on the keypads of the activity as Robolectric starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

  /**
   * setup() takes the activity through resume so the display and keypads are measured and can be
   * clicked.
   */
  private static CalculatorActivity start() {
    return Robolectric.buildActivity(Calculator.class).setup().get();
  }

  /** Clicks the buttons named, as a user taps them; a shifted function is SHIFT then the key under it. */
  private static String press(CalculatorActivity activity, String keys) {
    for (String name : keys.split(" ")) {
      // performClick returns true only when a click listener ran, and the key name is the failure
      // message; a key on neither keypad makes button() return null and the call throws.
      assertTrue(name, button(activity, Key.valueOf(name)).performClick());
      ShadowLooper.idleMainLooper();
    }
    return activity.display.getLineText(0);
  }

  @Test
  public void startShowsDisplayAndKeypads() {
    CalculatorActivity activity = start();
    // A positive height proves the display was laid out, not only attached to the view tree.
    assertTrue(activity.display.isShown() && activity.display.getHeight() > 0);
    assertEquals("0.", activity.display.getLineText(0));
    // Covers digits, operators, clear, SHIFT, a function key and MENU, so both keypads are
    // checked.
    for (Key key : new Key[] {Key.KP0, Key.KP9, Key.ADD, Key.EQU, Key.CLR, Key.SHIFT, Key.SIN, Key.MENU}) {
      CalcButton button = button(activity, key);
      assertTrue(key.name(), button.isShown() && button.getWidth() > 0 && button.isClickable());
    }
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void renderersTellRowsThatDoNotFitAndDrawInTheDisplayColour() {
    Bitmap bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // LCD: after a negative line the sign keeps a cell, so a positive line of as many cells has a
    // digit too many.
    SegmentDisplay lcd = new SegmentDisplay('.');
    lcd.measure("-12");
    lcd.measure("123");
    lcd.layoutText(0, 0, 200, 40);
    // draw returns true when the row does not fit, which is the case the comment above describes
    // for "123".
    assertTrue(lcd.draw(canvas, "123", 0, 3, 0));
    // Monospace: a row drawn whole (an error) is judged on its own width, in the set colour.
    MonospaceDisplay mono = new MonospaceDisplay();
    // Opaque red text, so a channel value of 255 can only come from this renderer.
    mono.setColors(0xffff0000, 0);
    mono.setAlignment(1f, 0.5f);
    mono.measure("1234567890");
    mono.layoutText(0, 0, 200, 40);
    // Twenty characters against a layout measured for ten, so the row is reported as not fitting.
    assertTrue(mono.draw(canvas, "12345678901234567890", 0, 20, 0));
    // Clearing to transparent zero leaves only the next draw's pixels in the bitmap.
    bitmap.eraseColor(0);
    // With the last argument 2 the error row is judged on its own width, so "Error." fits and draw
    // returns false.
    assertFalse(mono.draw(canvas, "Error.", 0, 6, 2));
    int red = 0;
    // Takes the largest red channel over every pixel of the 200 x 40 bitmap; 255 proves the text
    // was drawn in the colour set.
    for (int x = 0; x < 200; x++) {
      for (int y = 0; y < 40; y++) {
        red = Math.max(red, Color.red(bitmap.getPixel(x, y)));
      }
    }
    assertEquals(255, red);
  }

  @Test
  public void twoPlusThreeShowsFive() {
    assertEquals("5.", press(start(), "KP2 ADD KP3 EQU"));
  }

  @Test
  public void divisionByZeroShowsTheEngineError() {
    CalculatorActivity activity = start();
    StringBuilder error = new StringBuilder();
    // Builds the error text through the engine's own SpecialValue, so the test follows whatever
    // wording the engine produces.
    SpecialValue.DIVIDE_BY_ZERO.apply(error, null);
    assertEquals(error.toString(), press(activity, "KP1 DIV KP0 EQU"));
    assertEquals(SpecialValue.DIVIDE_BY_ZERO, activity.getCalculatorState().getResult());
  }

  @Test
  public void shiftDelAndClrActOnTheEntry() {
    CalculatorActivity activity = start();
    // While digits are being entered the display shows no trailing point, so 123 after DEL reads
    // "12".
    assertEquals("12", press(activity, "KP1 KP2 KP3 DEL"));
    // CLR after 12 + 4 drops the pending addition as well, since 4 = then gives 4 and not 16.
    assertEquals("0.", press(activity, "ADD KP4 CLR"));
    assertEquals("4.", press(activity, "KP4 EQU"));
    // SHIFT KP4 turns 4 into 24, as KP5 SHIFT KP4 turns 5 into 120 in the table below.
    assertEquals("24.", press(activity, "SHIFT KP4"));
  }

  @Test
  public void rpnEightEnterTwoDivideShowsFour() {
    RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
        .putString("calcType", "RPN").commit();
    // 8 ENTER 2 then DIV divides 8 by 2 at once with no equals key.
    assertEquals("4.", press(start(), "KP8 ENTER KP2 DIV"));
  }

  @Test
  public void menuKeyOpensThePopupMenu() {
    CalculatorActivity activity = start();
    press(activity, "MENU");
    PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
    assertNotNull(popup);
    assertTrue(shadowOf(popup).isShowing());
    Menu menu = popup.getMenu();
    StringBuilder titles = new StringBuilder();
    for (int i = 0; i < menu.size(); i++) {
      titles.append(menu.getItem(i).getTitle()).append(' ');
    }
    // The titles must appear in this order, each followed by one space.
    assertEquals("Settings Help About Upgrade ", titles.toString());
  }

  /** Each button, and the function printed above it through SHIFT, reaches the engine as labelled. */
  @Test
  public void algebraicKeysComputeAsLabelled() {
    String[][] cases = {
        {"OBKT KP1 ADD KP2 CBKT MUL KP3 SUB KP4 EQU", "5."},
        {"KP7 SHIFT EXP KP3 EQU", "1."},
        {"KP2 KP0 KP0 ADD KP1 KP0 PC EQU", "220."},
        {"KP5 KP0 SHIFT KP3 KP6 KP0 EQU", "20."},
        {"KP2 POW KP1 KP0 EQU", "1,024."},
        {"KP8 KP1 SHIFT POW KP4 EQU", "3."},
        {"KP9 SQR SQRT", "9."},
        {"KP8 SHIFT SQRT", "2."},
        {"KP3 SHIFT SQR", "27."},
        {"KP8 SHIFT PC", "0.125"},
        {"KP5 SHIFT KP4", "120."},
        {"KP5 SHIFT KP5 KP2 EQU", "10."},
        {"KP5 SHIFT KP6 KP2 EQU", "20."},
        {"SHIFT KP2 LN", "1."},
        {"KP1 KP0 KP0 LOG", "2."},
        {"KP0 SHIFT LN", "1."},
        {"KP3 SHIFT LOG", "1,000."},
        {"KP3 KP0 SIN", "0.5"},
        {"KP6 KP0 COS", "0.5"},
        {"KP4 KP5 TAN", "1."},
        {"KP1 SHIFT SIN", "90."},
        {"KP1 SHIFT COS", "0."},
        {"KP1 SHIFT TAN", "45."},
        {"SHIFT KP1 MUL KP2 EQU", "6.283185307"},
        {"KP0 HYP COS", "1."},
        {"KP1 SHIFT HYP SIN", "0.881373587"},
        {"KP2 ADD ADD KP3 EQU EQU", "8."},
    };
    for (String[] c : cases) {
      CalculatorActivity activity = start();
      // The key sequence is the failure message, so a failing row identifies itself.
      assertEquals(c[0], c[1], press(activity, c[0]));
    }
  }

  @Test
  public void longPressGivesTheFunctionAboveTheKey() {
    CalculatorActivity activity = start();
    press(activity, "KP4");
    // A long click on KP4 with 4 entered gives 24, the same result as SHIFT KP4 in
    // shiftDelAndClrActOnTheEntry.
    assertTrue(button(activity, Key.KP4).performLongClick());
    assertEquals("24.", activity.display.getLineText(0));
  }
}
