/*
 * Stores settings as entries of one Map, keyed by setting name. The put methods box primitives
 * into the map and return this for chaining; the getters return the stored value only when its
 * type matches, with getInt and getLong also parsing numeric strings, and otherwise return the
 * caller's default.
 */
package uk.co.cylavik.calc.settings;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * SettingsStore kept in a Map. Getters return the default when the key is absent or the stored type
 * does not match.
 */
public class MapSettings extends SettingsStore {

  /**
   * The map passed to the constructor is kept, not copied, so changes through either reference are
   * shared.
   */
  private final Map values;

  public MapSettings() {
    this(new HashMap());
  }

  public MapSettings(Map values) {
    this.values = values;
  }

  @Override
  public boolean contains(String key) {
    return values.containsKey(key);
  }

  /**
   * A read-only view that still reflects later puts and removes.
   */
  @Override
  public Map getAll() {
    return Collections.unmodifiableMap(values);
  }

  @Override
  public SettingsStore remove(String key) {
    values.remove(key);
    return this;
  }

  @Override
  public SettingsStore clear() {
    values.clear();
    return this;
  }

  @Override
  public SettingsStore putString(String key, String value) {
    values.put(key, value);
    return this;
  }

  @Override
  public SettingsStore putBoolean(String key, boolean value) {
    // Stored as Boolean, Integer, Long or Float by autoboxing; the getters depend on those exact
    // types.
    values.put(key, value);
    return this;
  }

  @Override
  public SettingsStore putInt(String key, int value) {
    values.put(key, value);
    return this;
  }

  @Override
  public SettingsStore putLong(String key, long value) {
    values.put(key, value);
    return this;
  }

  @Override
  public SettingsStore putFloat(String key, float value) {
    values.put(key, value);
    return this;
  }

  @Override
  public String getString(String key, String defaultValue) {
    // A key mapped to null or to another type falls through to the default.
    if (values.containsKey(key)) {
      Object result = values.get(key);
      if (result instanceof String) {
        defaultValue = (String)result;
      }
    }
    return defaultValue;
  }

  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    if (values.containsKey(key)) {
      Object result = values.get(key);
      if (result instanceof Boolean) {
        defaultValue = ((Boolean)result).booleanValue();
      }
    }
    return defaultValue;
  }

  @Override
  public int getInt(String key, int defaultValue) {
    if (values.containsKey(key)) {
      Object result = values.get(key);
      // Accepts an Integer or a numeric string: "42" gives 42, while "abc" or a stored Long leaves
      // the default.
      if (result instanceof Integer) {
        defaultValue = ((Integer)result).intValue();
      } else if (result instanceof String) {
        try {
          defaultValue = Integer.parseInt((String)result);
        } catch (NumberFormatException ex) {
        }
      }
    }
    return defaultValue;
  }

  @Override
  public long getLong(String key, long defaultValue) {
    if (values.containsKey(key)) {
      Object result = values.get(key);
      if (result instanceof Long) {
        defaultValue = ((Long)result).longValue();
      } else if (result instanceof String) {
        try {
          defaultValue = Long.parseLong((String)result);
        } catch (NumberFormatException ex) {
        }
      }
    }
    return defaultValue;
  }

  @Override
  public float getFloat(String key, float defaultValue) {
    if (values.containsKey(key)) {
      Object result = values.get(key);
      // Only a Float matches; unlike getInt and getLong, strings are not parsed.
      if (result instanceof Float) {
        defaultValue = ((Float)result).floatValue();
      }
    }
    return defaultValue;
  }

}
