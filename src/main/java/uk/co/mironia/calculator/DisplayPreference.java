/*
 * Holds one settings entry for the calculator display: digit count, digit style, decimal point,
 * grouping separator and grouping mode. The values live in a DisplayState loaded from the
 * "settings" shared preferences at construction. An editor can take a copy with copyStateTo,
 * change it, and hand it back through applyState, which writes and commits it. Closing the dialog
 * without a positive result reloads the stored values, and each of these paths ends by rebuilding
 * the summary from the current state.
 */
package uk.co.mironia.calculator;

import numberformat.DecimalSeparator;
import numberformat.GroupingMode;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

import storage.PreferenceStore;
import uk.co.mironia.calculator.display.DigitStyle;
import uk.co.cylavik.calc.store.Store;

public class DisplayPreference extends DialogPreference {

	/**
	 * Plain holder of the display choices, copied field by field between the preference and its
	 * editor, so a new field has to be added to copyFrom, load and save together.
	 */
	public static class DisplayState {
		int digits;
		DigitStyle style;
		DecimalSeparator decimalPoint;
		DecimalSeparator digitGrouping;
		GroupingMode digitGroupingMode;

		void copyFrom(DisplayState other) {
			digits = other.digits;
			style = other.style;
			decimalPoint = other.decimalPoint;
			digitGrouping = other.digitGrouping;
			digitGroupingMode = other.digitGroupingMode;
		}

		void load(Store store) {
			digits = store.getIntChoice("displayDigits", 12, 10, 12);
			style = store.getEnum("displayStyle", DigitStyle.LCD, DigitStyle.class);
			decimalPoint = store.getEnum("decimalPoint", DecimalSeparator.DOT, DecimalSeparator.class);
			digitGrouping = store.getEnum("digitGrouping", DecimalSeparator.COMMA, DecimalSeparator.class);
			digitGroupingMode = store.getEnum("digitGroupingMode", GroupingMode.THREE, GroupingMode.class);
		}

		void save(Store store) {
			store.putInt("displayDigits", digits);
			store.putEnum("displayStyle", style);
			store.putEnum("decimalPoint", decimalPoint);
			store.putEnum("digitGrouping", digitGrouping);
			store.putEnum("digitGroupingMode", digitGroupingMode);
		}
	}

	private final DisplayState state = new DisplayState();

	private final PreferenceStore store;

	public DisplayPreference(Context context) {
		this(context, null);
	}

	private String getDigitsSummary() {
		// Any digit count other than 12 falls through to the 10-digit summary.
		if (state.digits == 12)
			return getContext().getString(R.string.pref_display__digits_summary_12);
		return getContext().getString(R.string.pref_display__digits_summary_10);
	}

	private String getStyleSummary() {
		// Style must already be loaded: switching on a null enum throws a NullPointerException,
		// and any style other than LCD or DOT gets the real summary.
		switch (state.style) {
		case LCD:
			return getContext().getString(R.string.pref_display__style_summary_lcd);
		case DOT:
			return getContext().getString(R.string.pref_display__style_summary_dot);
		default:
			return getContext().getString(R.string.pref_display__style_summary_real);
		}
	}

	private void updateSummary() {
		setSummary(getDigitsSummary() + ", " + getStyleSummary() + " ...");
	}

	public void onDialogClosed(boolean positiveResult) {
		// A cancelled dialog may have left edits in state, and reloading from the store discards
		// them before the summary is rebuilt.
		if (!positiveResult) {
			state.load(store);
			J();
		}
		updateSummary();
	}

	public void copyStateTo(DisplayState otherState) {
		otherState.copyFrom(state);
	}

	public void applyState(DisplayState displayState) {
		state.copyFrom(displayState);
		// The values are written to the store before commit, so the commit writes these values
		// out.
		state.save(store);
		store.commit();
		updateSummary();
	}

	public DisplayPreference(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.dialogPreferenceStyle);
	}

	public DisplayPreference(Context context, AttributeSet attrs, int defStyleAttr) {
		this(context, attrs, defStyleAttr, defStyleAttr);
	}

	public DisplayPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Opens the same "settings" preferences file that SettingsActivity uses.
		store = new PreferenceStore(context.getSharedPreferences("settings", Context.MODE_PRIVATE));
		// Loading comes before updateSummary, which reads digits and style.
		state.load(store);
		v0(false);
		updateSummary();
	}
}
