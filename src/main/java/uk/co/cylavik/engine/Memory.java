/*
 * Provides a fixed number of memory slots, set when constructed and numbered from 0. Callers can
 * store, recall, add to, subtract from and clear them. Recall and arithmetic go through a
 * NumericContext, which converts stored values to the current mode. Error operands are refused
 * with IllegalArgumentException. save and load persist each slot under a "memory" key with its
 * index.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.engine.NumericContext;
import uk.co.cylavik.calc.settings.SettingsStore;

public class Memory {
    /**
     * A null slot means nothing was stored or it was cleared.
     */
    private CalcValue[] slots;

    public Memory(int size) {
        slots = new CalcValue[size];
    }

    public int size() {
        return slots.length;
    }

    /**
     * An empty slot counts as not filled, and so does a slot holding a zero that is not an error.
     */
    public boolean isFilled(int index) {
        boolean result = true;

        CalcValue value = slots[index];
        if (value == null)
            result = false;
        else if (!value.isError() && value.isZero())
            result = false;

        return result;
    }

    /**
     * Stops at the first filled slot.
     */
    public boolean hasAny() {
        boolean result = false;
        for (int i = 0; i < slots.length; ++i)
            if (isFilled(i)) {
                result = true;
                break;
            }
        return result;
    }

    public void store(int index, CalcValue value) {
        // Error values, reported as CalcError, are refused.
        if (value.isError())
            throw new IllegalArgumentException("Attempt to store CalcError in memory " + index);
        else
            slots[index] = value;
    }

    /**
     * An empty slot recalls as the context's zero, so the arithmetic methods never see null.
     */
    public CalcValue recall(int index, NumericContext context) {
        return slots[index] == null ? context.zero() : context.coerce(slots[index]);
    }

    /**
     * An error operand throws before the slot changes. An empty slot starts from zero, so adding 5
     * to it stores 0 + 5.
     */
    public void addTo(int index, CalcValue value, NumericContext context) {
        if (value.isError())
            throw new IllegalArgumentException("Attempt to add CalcError to memory " + index);

        CalcValue current = recall(index, context);
        // An error as current value leaves the slot unchanged.
        if (!current.isError())
            slots[index] = context.add(current, value);
    }

    /**
     * Works like addTo but computes current minus value.
     */
    public void subtractFrom(int index, CalcValue value, NumericContext context) {
        if (value.isError())
            throw new IllegalArgumentException("Attempt to subtract CalcError from memory " + index);

        CalcValue current = recall(index, context);
        if (!current.isError())
            slots[index] = context.subtract(current, value);
    }

    public void clearAll() {
        for (int i = 0; i < slots.length; ++i)
            slots[i] = null;
    }

    /**
     * Writes every slot, including empty ones, under keys memory0 up to memory(size-1).
     */
    public void save(SettingsStore settings) {
        for (int i = 0; i < size(); ++i) {
            settings.put("memory" + i, slots[i]);
        }
    }

    /**
     * Reads the same keys that save writes, without clearing slots first.
     */
    public void load(SettingsStore settings) {
        for (int i = 0; i < size(); ++i) {
            CalcValue loaded = settings.get("memory" + i, SpecialValue.DEFAULT);
            // Loaded error values are skipped, and that slot keeps its previous content.
            if (!loaded.isError())
                store(i, loaded);
        }
    }
}
