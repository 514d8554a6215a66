/*
 * Abstract key-value store in which subclasses supply the raw typed reads, writes, removal, lookup
 * and the getAll snapshot. The base class builds the higher-level helpers on those primitives:
 * range-clamped and choice-restricted reads, and text encodings for enums, KeyId and CalcValue. It
 * also provides bulk copy, putAll and removeAll. Writers return the store so calls can be chained,
 * and commit does nothing unless a subclass overrides it.
 */
package uk.co.cylavik.calc.store;

import androidx.annotation.Keep;

import java.util.Map;

import uk.co.cylavik.calc.KeyId;
import uk.co.cylavik.calc.value.CalcValue;

/**
 * Key-value store abstraction.
 * Provides typed methods for reading/writing values.
 */
@Keep
public abstract class Store {

    public abstract boolean contains(String key);

    public abstract Store clear();

    public abstract Store remove(String key);

    public void commit() { }

    public abstract Map<String,Object> getAll();

    /**
     * Copies only the named keys that exist in the source's getAll map. Null values and values of
     * any type other than String, Boolean, Integer, Long or Float are skipped without error.
     */
    public Store copy(Store store, String... keys) {
        Map<String,Object> values = store.getAll();
        for (String key : keys) {
            if (values.containsKey(key)) {
                Object value = values.get(key);
                if (value instanceof String)
                    putString(key, (String) value);
                else if (value instanceof Boolean)
                    putBoolean(key, (boolean) value);
                else if (value instanceof Integer)
                    putInt(key, (int) value);
                else if (value instanceof Long)
                    putLong(key, (long) value);
                else if (value instanceof Float)
                    putFloat(key, (float) value);
            }
        }
        return this;
    }

    /**
     * Reads text written by putCalcValue. A missing key keeps the default, and restore returns the
     * default for text it cannot parse.
     */
    public CalcValue getCalcValue(String key, CalcValue defaultValue) {
        String text = getString(key, null);
        if (text != null)
            defaultValue = CalcValue.restore(text, defaultValue);
        return defaultValue;
    }

    /**
     * A stored name, as written by putEnum, is tried first. A name that matches no constant,
     * including the empty string stored for null, makes valueOf throw, and the default is kept.
     */
    public <T extends Enum<T>> T getEnum(String key, T defaultValue, Class<T> type) {
        String name = getString(key, null);
        if (name != null) {
            try {
                defaultValue = Enum.valueOf(type, name);
            } catch (IllegalArgumentException e) {}
        } else {
            // With no string stored, the key is read as an ordinal. For example, code 2 with three
            // constants yields the third constant, while -1 (the absent marker) or an out-of-range
            // code keeps the default.
            int code = getInt(key, -1);
            Enum[] constants = type.getEnumConstants();
            if (constants != null && code >= 0 && code < constants.length)
                defaultValue = (T) constants[code];
        }
        return defaultValue;
    }

    public abstract boolean getBoolean(String key, boolean defaultValue);

    /**
     * Clamps the result into [minValue, maxValue]; the default is clamped too. For example, with
     * bounds 1 and 10, a stored 15 returns 10 and a stored -3 returns 1.
     */
    public int getInt(String key, int defaultValue, int minValue, int maxValue) {
        int value = getInt(key, defaultValue);
        if (value < minValue) value = minValue;
        else if (value > maxValue) value = maxValue;
        return value;
    }

    /**
     * Returns the stored value only if it equals one of values. Otherwise it returns defaultValue,
     * even when defaultValue is not in the list.
     */
    public int getIntChoice(String key, int defaultValue, int... values) {
        int value = getInt(key, defaultValue);
        for (int choice : values) {
            if (value == choice) return value;
        }
        return defaultValue;
    }

    public abstract int getInt(String key, int defaultValue);

    /**
     * A null result from KeyId.fromName keeps the default.
     */
    public KeyId getKey(String key, KeyId defaultValue) {
        KeyId keyId = KeyId.fromName(getString(key, null));
        if (keyId != null) defaultValue = keyId;
        return defaultValue;
    }

    /**
     * Same clamping as the int overload, applied to longs.
     */
    public long getLong(String key, long defaultValue, long minValue, long maxValue) {
        long value = getLong(key, defaultValue);
        if (value < minValue) value = minValue;
        else if (value > maxValue) value = maxValue;
        return value;
    }

    public abstract long getLong(String key, long defaultValue);

    public abstract float getFloat(String key, float defaultValue);

    public abstract String getString(String key, String defaultValue);

    /**
     * Because the comparison is choice.equals(value), a null value never matches and falls back to
     * defaultValue.
     */
    public String getString(String key, String defaultValue, String... values) {
        String value = getString(key, defaultValue);
        for (String choice : values) {
            if (choice.equals(value)) return value;
        }
        return defaultValue;
    }

    public abstract Store putBoolean(String key, boolean value);

    /**
     * Applies the same type filter as copy; entries of other types are silently dropped.
     */
    public Store putAll(Map<String,Object> map) {
        for (Map.Entry<String,Object> entry : map.entrySet()) {
            String  key = entry.getKey();
            Object  obj = entry.getValue();
            if (obj instanceof String)
                putString(key, (String) obj);
            else if (obj instanceof Boolean)
                putBoolean(key, (boolean) obj);
            else if (obj instanceof Integer)
                putInt(key, (int) obj);
            else if (obj instanceof Long)
                putLong(key, (long) obj);
            else if (obj instanceof Float)
                putFloat(key, (float) obj);
        }
        return this;
    }

    public abstract Store putInt(String key, int value);

    public Store putCalcValue(String key, CalcValue value) {
        putString(key, CalcValue.save(value));
        return this;
    }

    /**
     * A null enum is stored as an empty string rather than removed, so later getEnum reads return
     * their default.
     */
    public Store putEnum(String key, Enum<?> value) {
        if (value == null) {
            putString(key, "");
        } else {
            putString(key, value.toString());
        }
        return this;
    }

    /**
     * Null removes the key instead of storing text, so getKey afterwards returns its default.
     */
    public Store putKey(String key, KeyId value) {
        if (value != null)
            putString(key, value.toString());
        else
            remove(key);
        return this;
    }

    public abstract Store putLong(String key, long value);

    public abstract Store putFloat(String key, float value);

    public abstract Store putString(String key, String value);

    public Store removeAll(String... keys) {
        for (String key : keys) remove(key);
        return this;
    }
}
