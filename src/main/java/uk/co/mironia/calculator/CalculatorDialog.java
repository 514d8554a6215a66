/*
 * Dialog-sized variant of the calculator activity that takes its starting mode, radix, display
 * format, angle unit and register values from the launching intent and sends register values back
 * as a result. On creation it wires ok and cancel buttons to the engine's tick and cross key
 * states, fixes the window size from screen density, and either restores saved engine state or
 * applies the intent. Returning a result detaches the keypads, display and button listeners and
 * hands the intent to a runnable posted 150 ms later.
 */
package uk.co.mironia.calculator;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.mironia.RealCalc.Calculator;
import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.mironia.calculator.keypad.CalcButton;
import uk.co.mironia.calculator.settings.BundleSettings;
import uk.co.cylavik.engine.CalculatorEngine;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.engine.RpnKeyHandler;
import uk.co.cylavik.engine.StandardEvaluator;
import uk.co.cylavik.calc.engine.AngleMode;
import uk.co.cylavik.calc.engine.DecimalCalculator;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.DisplayMode;
import uk.co.cylavik.angle.CalcValue;

/**
 * The calculator running in dialog mode.
 * <p/>
 * The launching intent's extras MODE, RADIX, DISPLAY, ANGLE, X, Y and Z (or XS, YS
 * and ZS as strings) set up the initial state; NO-RESULT hides the ok button.
 * The result is put into the X, Y and Z extras (and XS, YS and ZS as strings).
 */
public class CalculatorDialog extends Calculator {

	private CalcButton okButton;
	private CalcButton cancelButton;
	private boolean noResult = false;

	private final View.OnClickListener buttonClickListener = new ButtonClickListener(this);

	@Override
	public boolean isDialogLayout() {
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();

		okButton = (CalcButton) findViewById(R.id.ok);
		okButton.setOnClickListener(buttonClickListener);
		okButton.setTheme(theme);
		okButton.bindKey(calcEngine.getKeyStates().getState(Key.TICK), false);
		cancelButton = (CalcButton) findViewById(R.id.cancel);
		cancelButton.setOnClickListener(buttonClickListener);
		cancelButton.setTheme(theme);
		cancelButton.bindKey(calcEngine.getKeyStates().getState(Key.CROSS), false);

		keypad1.setKeyPadding(0f, 0f);
		keypad2.setKeyPadding(0f, 0f);

		// NO-RESULT also keeps the return-result item out of the options menu.
		noResult = intent.getBooleanExtra("NO-RESULT", false);
		if (noResult) // hide ok button
			okButton.setVisibility(View.GONE);

		sizeWindow();

		// A saved bundle wins over the intent, so recreation keeps engine state instead of
		// reapplying launch extras.
		if (savedInstanceState != null) {
			// Restore existing state
			calcEngine.loadState(new BundleSettings(savedInstanceState));
		}
		else {
			applyIntentSettings(intent);
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		calcEngine.saveState(new BundleSettings(outState));
    }

    private void applyIntentSettings(Intent intent) {
		// Set up initial state from intent
		uk.co.cylavik.calc.Calculator calculator = calcEngine.getModeManager();

		// Set calc type
		String mode = intent.getStringExtra("MODE");
		if (mode != null) {
			// Any MODE other than RPN, in any case, selects STD; a missing MODE leaves the type
			// unchanged.
			calculator.setCalcType(mode.equalsIgnoreCase("RPN") ? CalcType.RPN : CalcType.STD);
		}

		// Set radix
		int radix = intent.getIntExtra("RADIX", 10);
		// Only 2, 8 or 16 enable radix modes; any other value, including the default 10, sets
		// radix 10 without changing whether radix modes are enabled.
		if (radix == 2 || radix == 8 || radix == 16) {
			calculator.setRadixModesEnabled(true);
			calculator.setRadix(radix);
		}
		else {
			calculator.setRadix(10);
		}

		// set display mode.
		try {
			String display = intent.getStringExtra("DISPLAY").toUpperCase(Locale.US);
			// Example: "sci:4" becomes SCI:4, selects SCI and stores 3 places, one fewer for SCI
			// and ENG. "FIX" with no digits sets the mode, then parseInt of the empty group throws
			// and places stay as they were; a missing DISPLAY throws at toUpperCase and changes
			// nothing.
			Pattern p = Pattern.compile("^(STD|FIX|SCI|ENG):?(\\d*)$");
			Matcher m = p.matcher(display);
			if (m.find()) {
				DisplayMode displayMode = DisplayMode.valueOf(m.group(1));
				calculator.setDisplayMode(displayMode);
				int places = Integer.parseInt(m.group(2));
				if (places > 0 && (displayMode == DisplayMode.SCI || displayMode == DisplayMode.ENG))
					places--;
				calculator.setPlaces(places);
			}
		}
		catch (Exception e) {
			// all failure cases fall through to default behaviour.
		}

		// Set angle mode.
		try {
			String angle = intent.getStringExtra("ANGLE").toUpperCase(Locale.US);
			// Only the first letter counts, so "DEGREES" and "d" both select degrees; other
			// letters change nothing.
			if (angle.startsWith("D"))
				calculator.setAngleMode(AngleMode.DEG);
			else if (angle.startsWith("R"))
				calculator.setAngleMode(AngleMode.RAD);
			else if (angle.startsWith("G"))
				calculator.setAngleMode(AngleMode.GRD);
		}
		catch (Exception e) {
			// all failure cases leave the angle mode unchanged.
		}

		// Set initial register values.
		CalculatorEngine engine = calcEngine.getState();
		// A missing register is read as null and passed on; the standard evaluator takes only X,
		// and any other engine is cast to the RPN handler and takes X, Y and Z.
		if (engine instanceof StandardEvaluator) {
			CalcValue x = readNumber(intent, "X");
			((StandardEvaluator) engine).resetTo(x);
		}
		else {
			CalcValue x = readNumber(intent, "X");
			CalcValue y = readNumber(intent, "Y");
			CalcValue z = readNumber(intent, "Z");
			((RpnKeyHandler) engine).setStack(x, y, z);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// the return item only when a result is wanted
		if (!noResult) {
			// Item id 5 is the one matched in onOptionsItemSelected.
			menu.add(Menu.NONE, 5, Menu.NONE, R.string.menu_return_result)
					.setIcon(android.R.drawable.ic_menu_revert);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
			case 5:
				returnResult();
				handled = true;
				break;
			default:
				handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	private void sizeWindow() {
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int width, height;
		if (VersionCompat.isLandscape()) {
			// The short side is at most 3.5 inches or 90 percent of the screen, the long side 1.67
			// times it; ydpi 160 and height 720 give min(560, 648) = 560 high and 935 wide.
			height = Math.min((int) (3.5f * metrics.ydpi), 9 * metrics.heightPixels / 10);
			width = (int) (height * 1.67f);
			DebugLog.debug("Landscape dialog: w=%d h=%d", width, height);
		}
		else {
			width = Math.min((int) (3.5f * metrics.xdpi), 9 * metrics.widthPixels / 10);
			height = (int) (width * 1.67f);
			DebugLog.debug("Portrait dialog: w=%d h=%d", width, height);
		}
		((CalcLayout) findViewById(R.id.root)).setFixedSize(width, height);
        getWindow().getDecorView().setMinimumWidth(width);
        getWindow().getDecorView().setMinimumHeight(height);
	}

	final void returnResult() {
		Intent intent = new Intent();

		CalculatorEngine engine = calcEngine.getState();
		if (engine instanceof StandardEvaluator) {
			writeStackResult(intent, (StandardEvaluator) engine);
		}
		else if (engine instanceof RpnKeyHandler) {
			writeRegisterResults(intent, (RpnKeyHandler) engine);
		}

		keypad1.detach();
		keypad2.detach();
        display.detach();
		// Button listeners are cleared before the delay, so no further ok or cancel clicks are
		// handled once the result intent is built.
		okButton.setOnClickListener(null);
		cancelButton.setOnClickListener(null);
		new Handler().postDelayed(new SetResultRunnable(this, intent), 150);
	}

	private void writeStackResult(Intent intent, StandardEvaluator engine) {
		engine.evaluate();
		putNumber(intent, "X", engine.getTopValue());
	}

	private void writeRegisterResults(Intent intent, RpnKeyHandler engine) {
		// Entries 0, 1 and 2 go to X, Y and Z; a stack smaller than three leaves the later extras
		// out.
		int regs = engine.getStackSize();
		if (regs >= 1)
			putNumber(intent, "X", engine.getDisplayEntry(0));
		if (regs >= 2)
			putNumber(intent, "Y", engine.getDisplayEntry(1));
		if (regs >= 3)
			putNumber(intent, "Z", engine.getDisplayEntry(2));
	}

	private void putNumber(Intent intent, String key, CalcValue number) {
		// Each value goes out twice, as a double under the key and as a base-10 string under key
		// plus S; if the conversion throws ArithmeticException the string extra is still written,
		// as null.
		intent.putExtra(key, number.toDouble());
		String string = null;
		try {
			string = number.toRadix(10).toString();
		}
		catch (ArithmeticException e) {
			// the string extra is left null
		}
		intent.putExtra(key + "S", string);
	}

	private CalcValue readNumber(Intent intent, String key) {
		CalcValue number;
		// The string under key plus S is preferred; the double is a fallback whose NaN default
		// marks it absent, infinities also give null, and 0.1 is parsed from its Double.toString
		// text "0.1".
		String string = intent.getStringExtra(key + "S");
		if (string != null) {
			number = DecimalCalculator.DEFAULT_INSTANCE.parse(string);
		}
		else {
			double value = intent.getDoubleExtra(key, Double.NaN);
			if (!Double.isNaN(value) && !Double.isInfinite(value))
				number = DecimalCalculator.DEFAULT_INSTANCE.parse(Double.toString(value));
			else
				number = null;
		}
		return number;
	}

}
