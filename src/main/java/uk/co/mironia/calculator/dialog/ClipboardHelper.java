/*
 * Reads and writes the system clipboard and formats calculator values for it. The four clipboard
 * getters share one lazy parse: the first call reads the clipboard and fills the decimal and
 * internal value and text fields, and later calls reuse them. A helper therefore reflects the
 * clipboard as it was when first read. Copy failures are shown as a toast instead of being thrown.
 */
package uk.co.mironia.calculator.dialog;

import android.content.Context;
import android.text.ClipboardManager;
import android.widget.Toast;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.display.DisplayView;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.calc.engine.DecimalCalculator;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;

public class ClipboardHelper {
    private final Context context;
    private final ClipboardManager clipboard;
    private final CalcEngine calculator;

    private CalcValue decimalValue = null;
    private String decimalText = null;
    private CalcValue internalValue = null;
    private String internalText = null;

    public ClipboardHelper(Context context, CalcEngine calculator) {
        this.context = context.getApplicationContext();
        this.clipboard = (ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        this.calculator = calculator;
    }

    public String getDisplayText(DisplayView display) {
        return display.getLineText(0);
    }

    /**
     * Converts the result to radix 10 and swaps '.' for the configured decimal symbol, so 1.5
     * becomes "1,5" when the symbol is a comma. An ArithmeticException gives "Error.".
     */
    public String getValueText() {
        CalcValue value = calculator.getState().getResult();
        String text;
        try {
            text = value.toRadix(10)
                    .toString()
                    .replace('.', calculator.getModeManager().getDecimalPoint().getSymbol());
        } catch (ArithmeticException e) {
            text = "Error.";
        }
        return text;
    }

    public CalcValue getDecimalValue() {
        parseClipboard();
        return decimalValue;
    }

    public String getDecimalText() {
        parseClipboard();
        return decimalText;
    }

    public CalcValue getInternalValue() {
        parseClipboard();
        return internalValue;
    }

    public String getInternalText() {
        parseClipboard();
        return internalText;
    }

    /**
     * Any exception from setText is caught and shown as a short toast, so callers never see it.
     */
    public void copyToClipboard(CharSequence text) {
        try {
            clipboard.setText(text);
        } catch (Exception e) {
            Toast.makeText(context, R.string.clip_copy_failed, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    private void parseClipboard() {
        // decimalValue doubles as the parsed flag, with null meaning not yet read. If reading
        // throws or gives null, both values become INVALID_VALUE and both texts the not-valid
        // message.
        if (decimalValue == null) {
            CharSequence text = null;
            try {
                text = clipboard.getText();
            } catch (Exception e) {
            }
            if (text == null) {
                decimalValue = SpecialValue.INVALID_VALUE;
                internalValue = SpecialValue.INVALID_VALUE;
                decimalText = context.getString(R.string.clip_not_valid);
                internalText = decimalText;
            } else {
                String trimmed = text.toString().trim();
                char radixChar = calculator.getModeManager().getDecimalPoint()
                        .getSymbol();
                // After the trim, spaces, newlines and the non-decimal separator are removed. With
                // '.', "1,234.50" becomes "1234.50"; with any other symbol dots go, so "1.234,5"
                // becomes "1234,5".
                String normalised
                // Strip grouping separators, spaces and newlines
                        = radixChar == '.' ? trimmed.replaceAll("[, \n]", "") :
                                trimmed.replaceAll("[. \n]", "");
                // The decimal symbol becomes '.' and one trailing '.' is dropped, so "1234,5"
                // becomes "1234.5" and "12," becomes "12".
                String decimalInput = normalised.replace(radixChar, '.')
                        .replaceFirst("\\.$", "");
                decimalValue = DecimalCalculator.DEFAULT_INSTANCE
                        .parse(decimalInput);
                // An error result is shown as not valid, and the import entry for it is disabled.
                if (decimalValue.isError()) {
                    decimalText = context.getString(R.string.clip_not_valid);
                } else {
                    // The shown text is the normalised input, not the parsed value, so it keeps
                    // the user's decimal symbol.
                    decimalText = abbreviate(normalised, 64);
                }
                // The same '.'-based input is parsed again by the mode's engine, so the two
                // readings can differ in validity.
                internalValue = calculator.getModeManager().getEngine()
                        .parse(decimalInput);
                if (internalValue.isError()) {
                    internalText = context.getString(R.string.clip_not_valid);
                } else {
                    internalText = abbreviate(normalised, 64);
                }
            }
        }
    }

    private String abbreviate(String text, int maxLen) {
        // A string longer than maxLen keeps maxLen - 1 characters plus an ellipsis, so the result
        // is exactly maxLen long. For example, 70 characters with a maxLen of 64 give 63 plus the
        // ellipsis.
        return text.length() > maxLen ?
                text.substring(0, maxLen - 1) + "\u2026" : text;
    }
}
