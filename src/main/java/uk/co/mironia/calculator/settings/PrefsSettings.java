/*
 * Reads settings straight from SharedPreferences and collects writes in one editor, which is
 * created on the first write. commit then saves them all, so writes stay invisible to the getters
 * until commit. Each getter returns the default when the key holds a value of another type, and
 * getInt also accepts an integer stored as a string.
 */
package uk.co.mironia.calculator.settings;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Map;

import uk.co.cylavik.calc.settings.SettingsStore;

/**
 * Shared Preferences implementation of Settings
 */
public class PrefsSettings extends SettingsStore {

    private final SharedPreferences prefs;
    /**
     * Null until the first write, then kept after commit and reused for later writes.
     */
    private SharedPreferences.Editor editor = null;

    public PrefsSettings(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Lint flags edit() without a commit here, and the pending editor is committed in commit.
     */
    @SuppressLint("CommitPrefEdits")
    private SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = prefs.edit();
        }
        return editor;
    }

    @Override
    public boolean commit() {
        // With no editor nothing is pending, so the call reports success without writing.
        boolean result = true;
        if (editor != null) {
            // Editor.commit writes synchronously and returns false if the write failed.
            result = editor.commit();
        }
        return result;
    }

    @Override
    public boolean contains(String key) {
        return prefs.contains(key);
    }

    @Override
    public Map getAll() {
        // A read-only view, so writing through it throws UnsupportedOperationException.
        return Collections.unmodifiableMap(prefs.getAll());
    }

    @Override
    public SettingsStore remove(String key) {
        getEditor().remove(key);
        return this;
    }

    @Override
    public SettingsStore clear() {
        // On commit the editor applies clear before any puts, whatever order they were called in.
        getEditor().clear();
        return this;
    }

    @Override
    public String getString(String key, String defaultValue) {
        try {
            return prefs.getString(key, defaultValue);
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return prefs.getBoolean(key, defaultValue);
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    @Override
    public int getInt(String key, int defaultValue) {
        try {
            return prefs.getInt(key, defaultValue);
        } catch (ClassCastException ex) {
            // A stored "12" gives 12. A non-numeric string, or another type such as a long, gives
            // the default.
            try {
                // value may be stored as a string
                return Integer.parseInt(prefs.getString(key, null));
            } catch (ClassCastException|NumberFormatException unused) {
                return defaultValue;
            }
        }
    }

    @Override
    public long getLong(String key, long defaultValue) {
        try {
            return prefs.getLong(key, defaultValue);
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    @Override
    public float getFloat(String key, float defaultValue) {
        try {
            return prefs.getFloat(key, defaultValue);
        } catch (ClassCastException ex) {
            return defaultValue;
        }
    }

    @Override
    public SettingsStore putString(String key, String value) {
        getEditor().putString(key, value);
        return this;
    }

    @Override
    public SettingsStore putBoolean(String key, boolean value) {
        getEditor().putBoolean(key, value);
        return this;
    }

    @Override
    public SettingsStore putInt(String key, int value) {
        getEditor().putInt(key, value);
        return this;
    }

    @Override
    public SettingsStore putLong(String key, long value) {
        getEditor().putLong(key, value);
        return this;
    }

    @Override
    public SettingsStore putFloat(String key, float value) {
        getEditor().putFloat(key, value);
        return this;
    }
}
