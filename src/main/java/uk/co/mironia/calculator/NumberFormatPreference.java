/*
 * A dialog preference lets the user pick a two-character number format: the first character is the
 * decimal mark and the second is the grouping separator, where 'x' means no grouping. Radio
 * buttons in the bound dialog view report to onCheckedChanged. It builds a new pair from the
 * current one and hands it to applyFormat, which stores the pair, checks the matching radios and
 * shows a sample number. The value is reloaded from storage each time the view binds and is
 * written back only when the dialog closes positively.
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

public class NumberFormatPreference
extends DialogPreference implements CompoundButton.OnCheckedChangeListener {
	private static final String ANDROID_NAMESPACE = "http://schemas.android.com/apk/res/android";
	
	/**
	 * These are the only accepted formats; index 0 is the fallback that normalizeFormat uses.
	 */
	public final static String[] SEPARATORS = { ".,", ". ", ".x", ",.", ", ", ",x" };    
    private TextView display = null;
    private RadioButton pointRadio = null;
    private RadioButton commaRadio = null;
    private RadioButton groupCommaRadio = null;
    private RadioButton groupSpaceRadio = null;
    private RadioButton groupNoneRadio = null;
    private final String defaultValue;
    private String currentValue;
    private boolean updating = false;
    
    /**
     * Returns the input only when it exactly equals one entry, otherwise ".,"; a null input also
     * falls back, because equals on each non-null entry returns false.
     */
    public static String normalizeFormat(String format) {
    	boolean ok = false;
    	for (String s : SEPARATORS) {
    		if (s.equals(format))
    			ok = true;
    	}
    	if (! ok)
    		format = SEPARATORS[0];
    	return format;
    }

	public NumberFormatPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // This is the raw android:defaultValue string and is not normalized here.
        defaultValue = attrs.getAttributeValue(ANDROID_NAMESPACE, "defaultValue");
        currentValue = defaultValue;
    }

	@Override
    protected void onBindDialogView(View v) {
    	super.onBindDialogView(v);
    
     	// The radios and display stay null until this runs, which is why checkRadio and
     	// applyFormat test for null before touching them.
     	display = (TextView) v.findViewById(R.id.display);
     	pointRadio = (RadioButton) v.findViewById(R.id.dp_point);
     	commaRadio = (RadioButton) v.findViewById(R.id.dp_comma);
     	groupCommaRadio = (RadioButton) v.findViewById(R.id.dg_comma);
     	groupSpaceRadio = (RadioButton) v.findViewById(R.id.dg_space);
     	groupNoneRadio = (RadioButton) v.findViewById(R.id.dg_none);

        pointRadio.setOnCheckedChangeListener(this);
        commaRadio.setOnCheckedChangeListener(this);
        groupCommaRadio.setOnCheckedChangeListener(this);
        groupSpaceRadio.setOnCheckedChangeListener(this);
        groupNoneRadio.setOnCheckedChangeListener(this);

        // Reloading on each bind discards a choice left in currentValue by an earlier dialog that
        // was cancelled.
        if (shouldPersist()) 
    		currentValue = normalizeFormat(getPersistedString(defaultValue));

        applyFormat(currentValue);
    }

    @Override
    protected void onSetInitialValue(boolean restore, Object defaultObj) {
        super.onSetInitialValue(restore, defaultObj);
        // With restore set, the persisted string is used, or the default if nothing persists;
        // otherwise the supplied default object is used. Either way it is normalized before it is
        // applied.
        applyFormat(normalizeFormat(restore ? (shouldPersist() ? getPersistedString(defaultValue) : defaultValue) : (String) defaultObj));
	}
    
    
    @Override
    protected void showDialog(Bundle state) {
    	super.showDialog(state);
    	WindowTracker.pushDialog(getDialog());
    }
    
    
    @Override
    protected void onDialogClosed(boolean positiveResult) {
    	// On cancel nothing is stored, and currentValue keeps the unsaved pair until the next bind
    	// reloads it.
    	if (positiveResult && shouldPersist())
    		persistString(currentValue);
    	
    	super.onDialogClosed(positiveResult);
	}

	private static void checkRadio(RadioButton option) {
    	if (option != null && ! option.isChecked())
    		option.setChecked(true);
    }
	

    
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Unchecking the previously selected radio in a group fires with isChecked false, and that
		// event is ignored.
		if (isChecked) {
			// Only the half of the pair that the clicked radio controls is changed; the other half
			// is kept.
			char decimal = currentValue.charAt(0);
			char group = currentValue.charAt(1);
			
			if (buttonView.equals(pointRadio)) {
				decimal = '.';
				// This keeps the decimal mark and the group mark distinct: from ",." choosing
				// point first gives "..", which then becomes ".,".
				if (group == '.')
					group = ',';
			}
			if (buttonView.equals(commaRadio)) {
				decimal = ',';
				if (group == ',')
					group = '.';
			}
			if (buttonView.equals(groupCommaRadio)) {
				// The comma/point grouping radio always takes the mark the decimal does not use;
				// applyFormat relabels it to match.
				group = decimal != '.' ? '.' : ',';
			}
			if (buttonView.equals(groupSpaceRadio))
				group = ' ';
			if (buttonView.equals(groupNoneRadio))
				group = 'x';		
			
			applyFormat(Character.toString(decimal) + Character.toString(group));
    	}		
	}


	
	private void applyFormat(String format) {
		// checkRadio calls setChecked, which fires onCheckedChanged, which calls back in here. The
		// flag turns that nested call into a no-op, so the outer pair is not overwritten.
		if (! updating) {
			updating = true;
			currentValue = format;
			
			char decimal = currentValue.charAt(0);
			char group = currentValue.charAt(1);
			
			switch (decimal) {
			case '.':
				checkRadio(pointRadio);
				if (groupCommaRadio != null)
					groupCommaRadio.setText(R.string.pref_format_comma);
				break;
			case ',':
				checkRadio(commaRadio);
				if (groupCommaRadio != null)
					groupCommaRadio.setText(R.string.pref_format_point);
				break;
            }
			
			switch (group) {
			case ' ':
				checkRadio(groupSpaceRadio);
				break;
			case 'x':
				checkRadio(groupNoneRadio);
				break;
			case '.':
			case ',':
				checkRadio(groupCommaRadio);
				break;
			}
			
			// Any group mark other than space or 'x' falls to the default branch, which shows the
			// mark opposite the decimal.
			if (display != null) {
				if (decimal == '.') {
					switch (group) {
					case ' ':
						display.setText("123 456 789.5");
						break;
					case 'x':
						display.setText("123456789.5");
						break;
					default:
						display.setText("123,456,789.5");
					}
				}
				else {
					switch (group) {
					case ' ':
						display.setText("123 456 789,5");
						break;
					case 'x':
						display.setText("123456789,5");
						break;
					default:
						display.setText("123.456.789,5");
					}
				}
			}
			
			updating = false;
		}
	}
}
