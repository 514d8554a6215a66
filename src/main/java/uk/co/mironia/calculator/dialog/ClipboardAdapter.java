/*
 * Lists the calculator's clipboard copy and import options in a dialog list. The constructor
 * snapshots the display text, the result text and the parsed clipboard values through
 * ClipboardHelper, then builds the entries once, so later changes to the calculator or the
 * clipboard do not show. getLabel and isEnabled read the entries by position. onItemClick carries
 * out an entry's action through ClipboardHelper or the calculator state, then cancels the dialog.
 */
package uk.co.mironia.calculator.dialog;

import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import java.util.ArrayList;
import java.util.List;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.CalculatorActivity;
import uk.co.mironia.calculator.adapter.TextAdapter;
import uk.co.cylavik.engine.CalculatorEngine;
import uk.co.cylavik.engine.RpnKeyHandler;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;

/**
 * Creates a menu with appropriate options depending on the current mode
 * and the contents of the clipboard.
 */
public class ClipboardAdapter extends TextAdapter {
    /**
     * Action codes stored in each ClipboardEntry and switched on in onItemClick. Only their
     * distinctness matters, not their numeric order, since list order comes from buildItems.
     */
    public final static int ACTION_COPY_DISPLAY = 0;
    public final static int ACTION_COPY_INTERNAL = 1;
    public final static int ACTION_COPY_STACK = 4;
    public final static int ACTION_COPY_MEMORIES = 2;
    public final static int ACTION_COPY_HISTORY = 3;
    public final static int ACTION_IMPORT_DECIMAL = 5;
    public final static int ACTION_IMPORT_INTERNAL = 6;


    private final CalculatorActivity calculator;
    private final CalculatorEngine model;
    private final ClipboardHelper clipboardHelper;

    /**
     * Entries in display order, filled once by buildItems. Every element is a ClipboardEntry.
     */
    private final List items = new ArrayList();

    /**
     * Text and parsed values cached by buildItems, so that onItemClick copies or imports what the
     * list showed. The two values start as INVALID_VALUE.
     */
    private String displayText = null;
    private String valueText = null;

    private String decimalText = null;
    private CalcValue decimalValue = SpecialValue.INVALID_VALUE;
    private String internalText = null;
    private CalcValue internalValue = SpecialValue.INVALID_VALUE;

    public ClipboardAdapter(CalculatorActivity calculator) {
        super(calculator);
        this.calculator = calculator;
        this.model = calculator.getCalculatorState();
        clipboardHelper = new ClipboardHelper(calculator, calculator.getEngine());
        buildItems();
    }

    @Override
    public void initView() {
        setTitleRes(R.string.dialog_clipboard);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    public ClipboardEntry getEntry(int pos) {
        return (ClipboardEntry) items.get(pos);
    }

    @Override
    public Object getItem(int pos) {
        return getEntry(pos);
    }

    @Override
    public CharSequence getLabel(int pos) {
        // The label is the resource string, a newline, then the entry text, such as a count from
        // formatItemCount. Only the label's characters get the colour span.
        ClipboardEntry entry = (ClipboardEntry) items.get(pos);
        String label = calculator.getString(entry.labelResource);
        SpannableString text = new SpannableString(label + "\n" + entry.text);

        // Label is secondary text
        text.setSpan (new ForegroundColorSpan(0xFF8080FF),
                0, label.length(), 0);

        return text;
    }

    @Override
    public boolean isEnabled(int position) {
        return ((ClipboardEntry) items.get(position)).enabled;
    }

    /**
     * The dialog is always cancelled afterwards, even when an import is skipped because its value
     * is an error.
     */
    @Override
    public void onItemClick(int pos) {
        // Display, result and import actions use state cached at construction. Memories, history
        // and stack are read from the model at click time.
        ClipboardEntry entry = getEntry(pos);
        switch (entry.action) {
        case ACTION_COPY_DISPLAY:
            clipboardHelper.copyToClipboard(displayText);
            break;
        case ACTION_COPY_INTERNAL:
            clipboardHelper.copyToClipboard(valueText);
            break;
        case ACTION_COPY_MEMORIES:
            clipboardHelper.copyToClipboard(buildMemoryList());
            break;
        case ACTION_COPY_HISTORY:
            clipboardHelper.copyToClipboard(buildHistoryList());
            break;
        case ACTION_COPY_STACK:
            // With a non-RPN model nothing is copied, though the stack entry is only added for RPN
            // models.
            if (model instanceof RpnKeyHandler) {
                clipboardHelper.copyToClipboard(((RpnKeyHandler) model).getStackText());
            }
            break;
        case ACTION_IMPORT_DECIMAL:
            // Repeats the enabled rule from buildItems, so an error value is never shown.
            if (!decimalValue.isError()) {
                model.showValue(decimalValue);
            }
            break;
        case ACTION_IMPORT_INTERNAL:
            if (!internalValue.isError()) {
                model.showValue(internalValue);
            }
            break;
        }
        cancelDialog();
    }

    /**
     * Entries are added as display, result, memories, history, then stack for RPN models, then one
     * import entry in radix 10 or two otherwise, giving 5 to 7 entries. Memories are always
     * enabled, history and stack only when non-empty, and imports only when their parsed value is
     * not an error.
     */
    private void buildItems() {
        displayText = clipboardHelper.getDisplayText(calculator.display);
        valueText = clipboardHelper.getValueText();
        decimalValue = clipboardHelper.getDecimalValue();
        decimalText = clipboardHelper.getDecimalText();
        internalValue = clipboardHelper.getInternalValue();
        internalText = clipboardHelper.getInternalText();

        /* Display */
        items.add(new ClipboardEntry(this, ACTION_COPY_DISPLAY, R.string.clip_copy_display,
                displayText, true));

        /* Internal value */
        items.add(new ClipboardEntry(this, ACTION_COPY_INTERNAL, R.string.clip_copy_internal,
                valueText, true));

        /* Memories and history */
        items.add(new ClipboardEntry(this, ACTION_COPY_MEMORIES, R.string.clip_copy_memories,
                formatItemCount(model.getMemorySize()), true));
        items.add(new ClipboardEntry(this, ACTION_COPY_HISTORY, R.string.clip_copy_history,
                formatItemCount(model.getHistorySize()), model.getHistorySize() > 0));

        /* RPN: Copy stack */
        if (model instanceof RpnKeyHandler) {
            int stackLength = ((RpnKeyHandler) model).getStackSize();
            items.add(new ClipboardEntry(this, ACTION_COPY_STACK, R.string.clip_copy_stack,
                    formatItemCount(stackLength), stackLength > 0));
        }

        /* Decimal value */
        if (model.preferences.getRadix() == 10) {
            // Radix(10) - combine Decimal and Internal values
            items.add(new ClipboardEntry(this, ACTION_IMPORT_DECIMAL,
                    R.string.clip_paste_value,
                    decimalText, !decimalValue.isError()));
        } else {
            // Decimal
            items.add(new ClipboardEntry(this, ACTION_IMPORT_DECIMAL,
                    R.string.clip_paste_dec,
                    decimalText, !decimalValue.isError()));

            /* Internal value (radix != 10) */
            items.add(new ClipboardEntry(this, ACTION_IMPORT_INTERNAL,
                    getPasteLabelResource(model.preferences.getRadix()), internalText,
                    !internalValue.isError()));
        }
    }

    /**
     * Maps 2 to the binary label and 8 to the octal label. Any other radix, for example 16, gets
     * the hex label.
     */
    private int getPasteLabelResource(int radix) {
        int resId;
        switch (radix) {
        case 2:
            resId = R.string.clip_paste_bin;
            break;
        case 8:
            resId = R.string.clip_paste_oct;
            break;
        default:
            resId = R.string.clip_paste_hex;
            break;
        }
        return resId;
    }

    /**
     * A count of 1 gives "1 " plus the singular string. Any other count, including 0, gives the
     * number, a space and the plural string.
     */
    private String formatItemCount(int count) {
        return count == 1 ? "1 " + calculator.getString(R.string.clip_item) :
            count + " " + calculator.getString(R.string.clip_items);
    }

    /**
     * Always lists ten memory slots, 0 to 9, one per line, with slot 0 prefixed "M" and the rest
     * by their index, so lines read "M: …", "1: …" and so on.
     */
    private CharSequence buildMemoryList() {
        StringBuilder str = new StringBuilder();
        for (int i = 0; i < 10; ++i) {
            str.append(i == 0 ? "M" : i).append(": ").append(model
                    .getMemoryItem(i).toDecimalString())
                    .append("\n");
        }
        return str;
    }

    /**
     * One line per history item, numbered from 0. An empty history gives an empty string.
     */
    private CharSequence buildHistoryList() {
        StringBuilder str = new StringBuilder();
        for (int i = 0, n = model.getHistorySize(); i < n; ++i) {
            str.append(i).append(": ").append(model
                    .getHistoryItem(i).toDecimalString())
                    .append("\n");
        }
        return str;
    }
}
