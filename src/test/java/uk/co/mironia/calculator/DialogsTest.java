/*
 * Robolectric tests that open the calculator's dialogs by pressing keys, tapping the display or
 * selecting options-menu items, then act on their rows and buttons and check what reaches the
 * display, the clipboard, started intents or the dialog itself. Every helper that acts runs the
 * main looper afterwards, so work posted by a click has finished before the next step or
 * assertion. list(), row(), pick(), contents() and buttons() all read ShadowDialog's most recently
 * shown dialog, so they must be called only after the intended dialog has appeared. Tests that
 * need RPN mode or a startup state write the "settings" preferences before calling start(),
 * because a new activity reads them as it is created.
 */
package uk.co.mironia.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import uk.co.cylavik.engine.Key;
import uk.co.mironia.RealCalc.Calculator;
import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.adapter.DialogListAdapter;
import uk.co.mironia.calculator.dialog.HelpDialog;
import uk.co.mironia.calculator.dialog.ListDialog;
import uk.co.mironia.calculator.dialog.RichTextDialog;
import uk.co.mironia.calculator.dialog.RuledLineSpan;
import uk.co.mironia.calculator.keypad.CalcButton;

/**
 * The main screen's dialogs, opened by their keys and menu items. Note: Robolectric calls
 * onPrepareDialog only the first time an id is shown in an activity (Android does it every time),
 * so each test opens a given dialog id once per activity before acting on new content.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

	/**
	 * setup() runs create, start and resume, so the views are laid out and the buttons can take
	 * clicks when the activity is returned; each call builds a new activity.
	 */
	private static CalculatorActivity start() {
		return Robolectric.buildActivity(Calculator.class).setup().get();
	}

	/** Presses keys by name; a key printed above another is reached with SHIFT and the key below. */
	private static void press(CalculatorActivity a, String keys) {
		// Names are split on single spaces, and Key.valueOf throws IllegalArgumentException for a
		// name that is not a Key constant, so a misspelt key fails the test at once.
		for (String name : keys.split(" ")) {
			Key key = Key.valueOf(name);
			CalcButton button = Keypads.button(a, key);
			// A flat button is the one printed above another key; the recursive call taps SHIFT
			// first, and the click then goes to the paired button below it.
			if (button.isFlat()) {
				press(a, "SHIFT");
				button = button.getPair();
			}
			button.performClick();
			// Runs what the click posted to the main thread, so the display and any dialog are
			// current before the next key.
			ShadowLooper.idleMainLooper();
		}
	}

	private static ListDialog list() {
		// assertTrue fails if the latest dialog has already been closed, and the cast throws if
		// that dialog is not a ListDialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return (ListDialog)dialog;
	}

	private static void pick(int row) {
		ListView view = (ListView)list().findViewById(R.id.list);
		// Passing the row as both position and id, with no item view, is enough to reach the
		// list's item-click listener.
		view.performItemClick(null, row, row);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Linear search for the first row whose label text equals the given one; String.valueOf turns
	 * a null label into "null" instead of throwing, and a label that is not found fails with the
	 * missing text in the message.
	 */
	private static int row(String label) {
		DialogListAdapter adapter = list().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (label.equals(String.valueOf(adapter.getLabel(i)))) {
				return i;
			}
		}
		throw new AssertionError("No row " + label);
	}

	private static void pick(String label) {
		pick(row(label));
	}

	private static String shown(CalculatorActivity a) {
		return a.display.getLineText(0);
	}

	private static CharSequence contents() {
		// Reads the body text of whichever dialog was shown last, for example a help page or the
		// About text.
		return ((TextView)ShadowDialog.getLatestDialog().findViewById(R.id.contents)).getText();
	}

	/** A tap in the middle of the display, away from the left-side menu zone. */
	private static void tapDisplay(CalculatorActivity a) {
		// Half the width keeps the touch out of the menu zone at the left edge, and y = 5 is near
		// the top of the display.
		int x = a.display.getWidth() / 2;
		long t = SystemClock.uptimeMillis();
		a.display.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5, 0));
		// Both events share downTime t and the up comes 10 ms later, so the display sees a short
		// tap rather than a long press.
		a.display.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 5, 0));
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void historyRowRecallsAndClearAllEmptiesAfterConfirming() {
		CalculatorActivity a = start();
		// 2 + 3 = 5 and then 7 = 7 put two results in history; ANS opens the history list with the
		// newest result, 7, on row 0.
		press(a, "KP2 ADD KP3 EQU KP7 EQU ANS");
		assertEquals("7", list().getAdapter().getLabel(0).toString());
		// Row 1 is the older result, 5, so recalling it shows "5." on the display.
		pick(1);
		assertEquals("5.", shown(a));
		press(a, "ANS");
		ListDialog history = list();
		history.findViewById(R.id.footer).performClick();
		ShadowLooper.idleMainLooper();
		// The footer only opens a confirmation, so both history entries are still there before OK
		// is pressed.
		assertEquals(2, a.getCalculatorState().getHistorySize());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Moving the looper clock forward 200 ms runs callbacks posted with a delay, which the
		// assertions below on the emptied and closed list depend on.
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		assertEquals(0, history.getAdapter().getCount());
		assertFalse(history.isShowing());
	}

	@Test
	public void storeIntoSlotThenRecallIt() {
		CalculatorActivity a = start();
		press(a, "KP9 STO");
		// The store list offers ten slots; pick(3) stores the displayed 9 in the fourth one.
		assertEquals(10, list().getAdapter().getCount());
		pick(3);
		ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
		// CLR clears the display so that the recall below is what puts 9 back on screen.
		press(a, "CLR RCL");
		assertEquals("9", list().getAdapter().getLabel(3).toString());
		pick(3);
		assertEquals("9.", shown(a));
	}

	@Test
	public void precisionChoiceSetsDisplayedPlaces() {
		CalculatorActivity a = start();
		// 2 / 3 = 0.666..., and the precision row at index 2 rounds it to "0.67".
		press(a, "KP2 DIV KP3 EQU FSE TAB");
		pick(2);
		assertEquals("0.67", shown(a));
	}

	@Test
	public void stackRowComesBackToX() {
		// commit() writes synchronously, so the RPN choice is saved before the activity that reads
		// it is created.
		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putString("calcType", "RPN").commit();
		CalculatorActivity a = start();
		// The stack holds 1, 2 and 3, and the stack list shows 1 on row 0; picking that row brings
		// 1 back to X.
		press(a, "KP1 ENTER KP2 ENTER KP3 VSTK");
		assertEquals("1", list().getAdapter().getLabel(0).toString());
		pick(0);
		assertEquals("1.", shown(a));
	}

	@Test
	public void conversionGroupFromToGivesConvertedValue() {
		CalculatorActivity a = start();
		press(a, "KP1 KP0 KP0 CONV");
		pick("Temperature");
		// The Fahrenheit index is read from the unit list shown now and reused for the target
		// choice after Celsius, so the test relies on both lists giving the units in the same
		// order; 100 Celsius converts to 212.
		int fahrenheit = row("Fahrenheit");
		pick("Celsius");
		pick(fahrenheit);
		assertEquals("212.", shown(a));
	}

	@Test
	public void constantPickedFromGroupGoesToDisplay() {
		CalculatorActivity a = start();
		press(a, "CNST");
		pick("Universal");
		pick(0);
		// The first constant in the Universal group is displayed with thousands separators and the
		// trailing point.
		assertEquals("299,792,458.", shown(a));
	}

	@Test
	public void clipboardCopiesDisplayAndPastesOnlyNumbers() {
		ClipboardManager clipboard = (ClipboardManager)RuntimeEnvironment.getApplication()
				.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard holds text that is not a number before the activity starts, so the paste
		// row, which is always last, is shown disabled.
		clipboard.setPrimaryClip(ClipData.newPlainText("text", "hello"));
		CalculatorActivity a = start();
		press(a, "KP1 KP2 PNT KP5");
		tapDisplay(a);
		DialogListAdapter rows = list().getAdapter();
		int paste = rows.getCount() - 1;
		assertEquals("Paste value\n(not a number)", rows.getLabel(paste).toString());
		assertFalse(rows.isEnabled(paste));
		// Row 0 copies the display; the clip then holds "12.5" without the display's formatting.
		pick(0);
		assertEquals("12.5", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		CalculatorActivity b = start();
		press(b, "CLR");
		tapDisplay(b);
		// In the second activity the clipboard now holds a number, so the last row is enabled and
		// pasting shows "12.5".
		pick(list().getAdapter().getCount() - 1);
		assertEquals("12.5", shown(b));
	}

	@Test
	public void helpListOpensPageAndBackReturnsToList() {
		CalculatorActivity a = start();
		// Item id 1 is taken from the menu the activity builds itself and passed straight to
		// onOptionsItemSelected, which opens the list of help pages.
		a.onOptionsItemSelected(menu(a).findItem(1));
		ShadowLooper.idleMainLooper();
		ListDialog pages = list();
		pick("Memory and history");
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof HelpDialog && page.isShowing());
		assertEquals("Memory and history", ((TextView)page.findViewById(R.id.title)).getText().toString());
		// Headings are drawn on a ruled band
		Spanned text = (Spanned)contents();
		// Two RuledLineSpans means this page's two headings each carry the ruled band.
		assertEquals(2, text.getSpans(0, text.length(), RuledLineSpan.class).length);
		page.findViewById(R.id.back).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(page.isShowing());
		// Back closes only the page; the list it was opened from stays on screen.
		assertTrue(pages.isShowing());
	}

	@Test
	public void questionsShowTheirAnswerWhenTapped() {
		CalculatorActivity a = start();
		a.onOptionsItemSelected(menu(a).findItem(1));
		ShadowLooper.idleMainLooper();
		pick("Questions");
		TextView view = (TextView)ShadowDialog.getLatestDialog().findViewById(R.id.contents);
		Spanned text = (Spanned)view.getText();
		assertTrue(text.toString().startsWith("Q1. Why can I not choose"));
		// The answer text is not present until the question's link is tapped.
		assertFalse(text.toString().contains("Press FSE"));
		// Calling onClick on the first ClickableSpan has the same effect as tapping it; the view's
		// text is then replaced with a version that includes the answer.
		text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
		assertTrue(view.getText().toString().contains("format first."));
	}

	@Test
	public void aboutShowsVersionAndUpgradeOpensStoreLink() {
		CalculatorActivity a = start();
		RoboMenu menu = menu(a);
		// Free build with no Plus package installed: Upgrade, not "launch Plus"
		assertNull(menu.findItem(4));
		a.onOptionsItemSelected(menu.findItem(2));
		ShadowLooper.idleMainLooper();
		assertTrue(contents().toString().startsWith("Calculator 1.0\n"));
		// The About dialog shows two buttons in its button row.
		assertEquals(2, buttons().getChildCount());

		a.onOptionsItemSelected(menu.findItem(3));
		ShadowLooper.idleMainLooper();
		assertTrue(ShadowDialog.getLatestDialog() instanceof RichTextDialog);
		buttons().getChildAt(0).performClick();
		// getNextStartedActivity returns the intent the Upgrade button started and removes it from
		// the shadow's queue.
		Intent store = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertTrue(store.getData().toString().endsWith("RealCalcPlus"));
	}

	@Test
	public void startupQueueShowsAboutOnceThenReminderAfterFourWeeks() {
		start();
		Dialog about = ShadowDialog.getLatestDialog();
		assertEquals("About", ((TextView)about.findViewById(R.id.title)).getText().toString());
		// Button 1 closes About; that it was the only dialog shown proves the first run shows
		// nothing else at startup.
		buttons().getChildAt(1).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(about.isShowing());
		assertEquals(1, ShadowDialog.getShownDialogs().size());

		// reset() clears the shadow's record of dialogs, so getLatestDialog below reports only
		// what this next start shows, and null means nothing was shown.
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());

		RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
				.putLong("lastUpgradeTime", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(29)).commit();
		start();
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertNotNull(reminder);
		assertEquals("Upgrade", ((TextView)reminder.findViewById(R.id.title)).getText().toString());
		ShadowDialog.reset();
		start();
		assertNull(ShadowDialog.getLatestDialog());
	}

	private static RoboMenu menu(CalculatorActivity a) {
		// A new RoboMenu filled by the activity's own onCreateOptionsMenu, so item ids and
		// visibility match what the activity offers.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		return menu;
	}

	private static ViewGroup buttons() {
		// The row of buttons in the latest dialog; tests reach a button by its index in that row.
		return (ViewGroup)ShadowDialog.getLatestDialog().findViewById(R.id.buttons);
	}
}
