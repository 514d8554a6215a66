/*
 * Dialog preference for the number display format: 10 or 12 digits, display style, decimal point,
 * grouping separator and grouping mode, with a live preview. The constructor loads stored values
 * into the saved* fields and, through the select* methods, into the working fields. Radio
 * listeners drive the select* methods, which set working fields, sync buttons and redraw the
 * preview. OK persists the working values and copies them to saved; cancel restores working from
 * saved. The digit count is stored only after setFormatEnabled(true); disabling forces it to 10.
 */
package uk.co.mironia.calculator;

import android.content.Context;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.display.DisplayStyle;
import uk.co.mironia.calculator.display.PrefsNumberDisplay;
import uk.co.mironia.calculator.settings.PrefsSettings;
import uk.co.cylavik.calc.DigitGroupingMode;
import uk.co.cylavik.calc.Separator;

public class DisplayFormatPreference extends DialogPreference {

	/**
	 * Private "settings" preferences; this class writes them only in onDialogClosed.
	 */
	private final PrefsSettings settings;
	private final CompoundButton.OnCheckedChangeListener digitsListener;
	private final CompoundButton.OnCheckedChangeListener styleListener;
	private final CompoundButton.OnCheckedChangeListener separatorListener;
	private final CompoundButton.OnCheckedChangeListener groupingModeListener;

	private PrefsNumberDisplay display;
	private TextView digitsLabel;
	RadioButton digits10;
	RadioButton digits12;
	RadioButton styleLcd;
	RadioButton styleDot;
	RadioButton styleStd;
	RadioButton decimalPointDot;
	RadioButton decimalPointComma;
	RadioButton groupingComma;
	RadioButton groupingSpace;
	RadioButton groupingNone;
    RadioButton groupingThree;
    RadioButton groupingFour;
    RadioButton groupingIndian;

	private int digits;
	private DisplayStyle style;
	Separator decimalPoint;
	Separator digitGrouping;
    DigitGroupingMode digitGroupingMode;
    /**
     * Above zero while any select* method runs, counting nested calls such as selectStyle calling
     * selectSeparators.
     */
    int updateDepth = 0;
	
    /**
     * Gates both the 10/12 digit buttons and persisting the digit count.
     */
    private boolean formatEnabled = false;

	// saved values
    private int savedDigits;
    private DisplayStyle savedStyle;
    private Separator savedDecimalPoint;
    private Separator savedGrouping;
	private DigitGroupingMode savedGroupingMode;

	public DisplayFormatPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The framework stores no value under this preference's key; onDialogClosed writes the
		// individual settings itself.
		setPersistent(false);
		
		digitsListener = new DigitsCheckListener(this);
		styleListener = new DisplayStyleCheckListener(this);
		separatorListener = new SeparatorCheckListener(this);
		groupingModeListener = new GroupingCheckListener(this);

		settings = new PrefsSettings(context.getSharedPreferences("settings", Context.MODE_PRIVATE));

		// Restricted to 10 or 12, with 12 as the default.
		savedDigits = settings.getOneOf("displayDigits", 12, new int[] {10, 12});
		savedStyle = (DisplayStyle) settings.get("displayStyle", DisplayStyle.LCD, DisplayStyle.class);
		savedDecimalPoint = (Separator) settings.get("decimalPoint", Separator.DOT, Separator.class);
		savedGrouping = (Separator) settings.get("digitGrouping", Separator.COMMA, Separator.class);
		savedGroupingMode = (DigitGroupingMode) settings.get("digitGroupingMode", DigitGroupingMode.THREE, DigitGroupingMode.class);
		
		// No dialog view exists yet, so the button helpers skip null buttons and updatePreview
		// does nothing. These calls only fill the working fields.
		selectDigits(savedDigits);
		selectStyle(savedStyle);
		selectSeparators(savedDecimalPoint, savedGrouping, savedGroupingMode);

		updateSummary();
	}
	
	/**
	 * Disabling sets both saved and working digits to 10, so a later cancel cannot bring 12 back.
	 * notifyChanged refreshes the preference row.
	 */
	public void setFormatEnabled(boolean enabled) {
		formatEnabled = enabled;
		if ( !enabled ) {
			savedDigits = 10;
			digits = 10;
			notifyChanged();
		}
		updatePreview();
		updateSummary();
	}

	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);

		// Runs on every dialog opening, so these fields always point at the current dialog's
		// views.
		display = (PrefsNumberDisplay)view.findViewById(R.id.display);
		digitsLabel = (TextView)view.findViewById(R.id.display_digits_label);
		digits10 = (RadioButton)view.findViewById(R.id.digits_10);
		digits12 = (RadioButton)view.findViewById(R.id.digits_12);
		styleLcd = (RadioButton)view.findViewById(R.id.style_lcd);
		styleDot = (RadioButton)view.findViewById(R.id.style_dot);
		styleStd = (RadioButton)view.findViewById(R.id.style_std);
		decimalPointDot = (RadioButton)view.findViewById(R.id.dp_point);
		decimalPointComma = (RadioButton)view.findViewById(R.id.dp_comma);
		groupingComma = (RadioButton)view.findViewById(R.id.dg_comma);
		groupingSpace = (RadioButton)view.findViewById(R.id.dg_space);
		groupingNone = (RadioButton)view.findViewById(R.id.dg_none);
        groupingThree = (RadioButton)view.findViewById(R.id.gm_three);
        groupingFour = (RadioButton)view.findViewById(R.id.gm_four);
        groupingIndian = (RadioButton)view.findViewById(R.id.gm_indian);

		digits10.setOnCheckedChangeListener(digitsListener);
		digits12.setOnCheckedChangeListener(digitsListener);
		styleLcd.setOnCheckedChangeListener(styleListener);
		styleDot.setOnCheckedChangeListener(styleListener);
		styleStd.setOnCheckedChangeListener(styleListener);
		decimalPointDot.setOnCheckedChangeListener(separatorListener);
		decimalPointComma.setOnCheckedChangeListener(separatorListener);
		groupingComma.setOnCheckedChangeListener(separatorListener);
		groupingSpace.setOnCheckedChangeListener(separatorListener);
		groupingNone.setOnCheckedChangeListener(separatorListener);
        groupingThree.setOnCheckedChangeListener(groupingModeListener);
        groupingFour.setOnCheckedChangeListener(groupingModeListener);
        groupingIndian.setOnCheckedChangeListener(groupingModeListener);

		// Re-applies the working values to the freshly bound buttons and draws the first preview.
		selectDigits(digits);
		selectStyle(style);
		selectSeparators(decimalPoint, digitGrouping, digitGroupingMode);
	}
	
	@Override
	protected void showDialog(Bundle state) {
		super.showDialog(state);
		WindowTracker.pushDialog(getDialog());
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (positiveResult) {
			if ( formatEnabled ) {
				// With format disabled, the stored digit count is left as it is.
				settings.putInt("displayDigits", digits);
			}
			settings.put("displayStyle", style);
			settings.put("decimalPoint", decimalPoint);
			settings.put("digitGrouping", digitGrouping);
            settings.put("digitGroupingMode", digitGroupingMode);
            settings.commit();
			savedDigits = digits;
			savedStyle = style;
			savedDecimalPoint = decimalPoint;
			savedGrouping = digitGrouping;
			savedGroupingMode = digitGroupingMode;
		} else {
			digits = savedDigits;
			style = savedStyle;
			decimalPoint = savedDecimalPoint;
			digitGrouping = savedGrouping;
            digitGroupingMode = savedGroupingMode;
		}
		// Either branch leaves working and saved values equal, so the summary shows what is
		// stored.
		updateSummary();
		super.onDialogClosed(positiveResult);
	}
	
	/**
	 * A value other than 10 or 12 is still stored but checks no button.
	 */
	final void selectDigits ( int value ) {
		updateDepth++;
		this.digits = value;

		switch ( digits ) {
		case 10:
			checkButton(digits10);
			break;
		case 12:
			checkButton(digits12);
			break;
		}
		updatePreview();
		updateDepth--;
	}

	final void selectStyle ( DisplayStyle style ) {
		updateDepth++;
		this.style = style;

		// LCD style cannot show space grouping. If space was checked, grouping drops to NONE; for
		// example, LCD plus SPACE becomes LCD plus NONE, with the mode buttons disabled.
		switch ( this.style ) {
		case LCD:
			checkButton(styleLcd);
			if ( groupingSpace != null ) {
				groupingSpace.setEnabled(false);
				if ( groupingSpace.isChecked() ) {
					selectSeparators(decimalPoint, Separator.NONE, digitGroupingMode);
					checkButton(groupingNone);
				}
			}
			break;
		case DOT:
			checkButton(styleDot);
			if ( groupingSpace != null )
				groupingSpace.setEnabled(true);
			break;
		default:
			checkButton(styleStd);
			if ( groupingSpace != null )
				groupingSpace.setEnabled(true);
			break;
		}
		
		updatePreview();
		updateDepth--;
	}

	/**
	 * Sets all three separator fields and checks the matching buttons. Grouping DOT and COMMA
	 * share one button, whose label shows the symbol that is not the decimal point. Mode buttons
	 * are disabled under NONE grouping, but the mode value is still kept.
	 */
	final void selectSeparators(Separator point, Separator grouping, DigitGroupingMode mode) {
		updateDepth++;
		decimalPoint = point;
		digitGrouping = grouping;
        digitGroupingMode = mode;

		switch ( point ) {
		case DOT:
			checkButton(decimalPointDot);
			if ( groupingComma != null )
				groupingComma.setText(R.string.pref_format_comma);
			break;
		case COMMA:
			checkButton(decimalPointComma);
			if ( groupingComma != null ) {
				groupingComma.setText(R.string.pref_format_point);
			}
			break;
		}
		
		switch ( grouping ) {
		case DOT:
		case COMMA:
			checkButton(groupingComma);
			break;
		case SPACE:
			checkButton(groupingSpace);
			break;
		case NONE:
			checkButton(groupingNone);
			break;
		}

        switch ( mode ) {
            case THREE:
                checkButton(groupingThree);
                break;
            case FOUR:
                checkButton(groupingFour);
                break;
            case INDIAN:
                checkButton(groupingIndian);
                break;
        }

        enableButton(groupingThree, grouping != Separator.NONE);
        enableButton(groupingFour, grouping != Separator.NONE);
        enableButton(groupingIndian, grouping != Separator.NONE);

		updatePreview();
		updateDepth--;
	}

	/**
	 * Builds a sample number from a template, where '.' is the decimal point and '~' a group
	 * break, and shows it in the dialog's display. With THREE grouping and NONE, "123~456~789.5"
	 * becomes "123456789.5"; with 12 digits, "43" is appended to give "123456789.543".
	 */
	private void updatePreview() {
		if ( display != null ) {
			digits10.setEnabled(formatEnabled);
			digits12.setEnabled(formatEnabled);
			String chunks;
			switch (digitGroupingMode) {
                case FOUR: chunks = "1~2345~6789.5";    break;
                case INDIAN: chunks = "12~34~56~789.5";  break;
                default: chunks = "123~456~789.5";      break;
            }
            // '~' marks where the grouping separator goes
			chunks = chunks.replace('.', decimalPoint.getSymbol());
			String number = digitGrouping == Separator.NONE
					? chunks.replace("~", "")
					: chunks.replace('~', digitGrouping.getSymbol());
			if ( digits == 12 )
				number += "43";
			display.setDisplay(digits, style, number, decimalPoint.getSymbol());
			// The label text is changed only in this branch; enabling again later does not restore
			// it here.
			if ( !formatEnabled ) {
				Context c = getContext();
				digitsLabel.setText(c.getString(R.string.pref_format_digits)
						+ " " + c.getString(R.string.realcalc_plus_only));
				digitsLabel.setEnabled(false);
			}
		}
	}

	private void updateSummary() {
		// Only digits and style appear; the trailing "..." stands for the separator settings.
		final String summary = digitsSummary() + ", " + styleSummary() + " ...";
		setSummary(summary);
	}

	/**
	 * Null-safe, so select* can run before the dialog view is bound.
	 */
	private void checkButton ( RadioButton button ) {
		if ( button != null && !button.isChecked() )
			button.setChecked(true);
	}

	private void enableButton ( RadioButton button, boolean enable ) {
		if ( button != null )
			button.setEnabled(enable);
	}

	private String digitsSummary () {
		// Any value other than 12 is described as 10 digits.
		return digits == 12 ? getContext().getString(R.string.pref_format_digits_12)
				: getContext().getString(R.string.pref_format_digits_10);
	}

	private String styleSummary () {
		String str;
		switch ( style ) {
		case LCD:
			str = getContext().getString(R.string.pref_format_style_lcd);
			break;
		case DOT:
			str = getContext().getString(R.string.pref_format_style_dot);
			break;
		default:
			str = getContext().getString(R.string.pref_format_style_std);
			break;
		}
		return str;
	}
}
