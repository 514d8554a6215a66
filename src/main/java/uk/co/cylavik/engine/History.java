/*
 * Keeps up to 50 recent non-zero, non-error values, newest at index 0, with no two entries equal
 * by sameValue. Each push moves an existing equal value to the front instead of adding a copy.
 * Reads go through a NumericContext so callers get values in the current numeric mode. save and
 * load persist the list under indexed "history" keys, and load rebuilds it through push.
 */
package uk.co.cylavik.engine;

import java.util.ArrayList;
import java.util.List;

import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.engine.NumericContext;
import uk.co.cylavik.calc.settings.SettingsStore;

/**
 * Collection of the most recent CalcValues, newest first, without duplicates.
 *
 */
public class History {
    /**
     * Raw list of CalcValue; every read casts back to CalcValue.
     */
    private final List entries = new ArrayList();

    public int size() {
        return entries.size();
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Inserts at the front, then removes any equal value from index 1 on, so the new copy is the
     * one kept. For example, pushing 3 onto [5, 3, 7] gives [3, 5, 7]. After that, the oldest
     * entries are dropped beyond 50.
     */
    public void push(CalcValue value) {
        // Error values and zeros are never recorded.
        if (!value.isError() && !value.isZero()) {
            entries.add(0, value);
            removeDuplicates(value, 1);

            while (entries.size() > 50) entries.remove(entries.size() - 1);
        }
    }

    public CalcValue getEntry(int index, NumericContext context) {
        return context.coerce((CalcValue) entries.get(index));
    }

    /**
     * Advances start only when nothing was removed, because a removal shifts the next element into
     * the same index.
     */
    private void removeDuplicates(CalcValue value, int start) {
        for (; start < entries.size(); ) {
            if (((CalcValue) entries.get(start)).sameValue(value))
                entries.remove(start);
            else
                start++;
        }
    }

    /**
     * Clears keys up to history99 so that entries from an earlier, longer save are not read back.
     */
    public void save(SettingsStore settings) {
        settings.put("history", size());
        int i;
        for (i = 0; i < size(); i++) {
            settings.put("history" + i, (CalcValue) entries.get(i));
        }
        for (; i < 100; i++)
            settings.remove("history" + i);
    }

    /**
     * Walks from the highest index down to 0 so that pushing each value to the front restores
     * newest-first order. With no count stored, 50 is assumed.
     */
    public void load(SettingsStore settings) {
        if (settings.contains("history0")) {
            clear();
            for (int i = settings.get("history", 50) - 1; i >= 0; i--) {
                CalcValue v = settings.get("history" + i, SpecialValue.DEFAULT);

                // Don't store error values in the history
                if (!v.isError())
                    push(v);
            }
        }
    }
}
