/*
 * Stores settings in a Bundle, so each put takes effect at once and returns the store for
 * chaining. Reads give the default when the key is absent or its value has another type. The
 * exception is getInt and getLong, which also parse a stored string.
 */
package uk.co.mironia.calculator.settings;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import uk.co.cylavik.calc.settings.SettingsStore;

/**
 * SettingsStore backed by an Android Bundle. Writes go straight into the bundle, so there is no
 * pending editor to commit as in PrefsSettings.
 */
public class BundleSettings extends SettingsStore {
    private final Bundle bundle;

    public BundleSettings(Bundle bundle) {
        // A null bundle is refused at construction, so no method needs a null check.
        if (bundle == null) {
            throw new NullPointerException();
        }
        this.bundle = bundle;
    }

    @Override
    public boolean contains(String key) {
        return bundle.containsKey(key);
    }

    @Override
    public Map getAll() {
        // The entries are copied into a new map, so changing the map leaves the bundle untouched.
        Map map = new HashMap();
        for (String key : bundle.keySet()) {
            map.put(key, bundle.get(key));
        }
        return map;
    }

    @Override
    public SettingsStore remove(String key) {
        bundle.remove(key);
        return this;
    }

    @Override
    public SettingsStore clear() {
        bundle.clear();
        return this;
    }

    @Override
    public SettingsStore putString(String key, String value) {
        bundle.putString(key, value);
        return this;
    }

    @Override
    public SettingsStore putBoolean(String key, boolean value) {
        bundle.putBoolean(key, value);
        return this;
    }

    @Override
    public SettingsStore putInt(String key, int value) {
        bundle.putInt(key, value);
        return this;
    }

    @Override
    public SettingsStore putLong(String key, long value) {
        bundle.putLong(key, value);
        return this;
    }

    @Override
    public SettingsStore putFloat(String key, float value) {
        bundle.putFloat(key, value);
        return this;
    }

    @Override
    public String getString(String key, String defaultValue) {
        if (bundle.containsKey(key)) {
            String value = bundle.getString(key);
            // A key stored with a null string, or with a non-string value that Bundle reads as
            // null, yields the default.
            if (value != null) {
                defaultValue = value;
            }
        }
        return defaultValue;
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        // Bundle.getBoolean itself returns the default when the stored value is not a boolean.
        return bundle.containsKey(key) ? bundle.getBoolean(key, defaultValue) : defaultValue;
    }

    @Override
    public int getInt(String key, int defaultValue) {
        if (bundle.containsKey(key)) {
            Object value = bundle.get(key);
            if (value instanceof Integer) {
                defaultValue = (Integer)value;
            } else if (value instanceof String) {
                try {
                    defaultValue = Integer.parseInt((String)value);
                } catch (NumberFormatException ex) {
                }
            }
        }
        return defaultValue;
    }

    @Override
    public long getLong(String key, long defaultValue) {
        if (bundle.containsKey(key)) {
            Object value = bundle.get(key);
            // Only a Long is taken as it is, so after putInt("k", 5), getLong("k", 0) returns 0.
            if (value instanceof Long) {
                defaultValue = (Long)value;
            } else if (value instanceof String) {
                try {
                    defaultValue = Long.parseLong((String)value);
                } catch (NumberFormatException ex) {
                }
            }
        }
        return defaultValue;
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        // As with getBoolean, a non-float value gives the default.
        return bundle.containsKey(key) ? bundle.getFloat(key, defaultValue) : defaultValue;
    }
}
