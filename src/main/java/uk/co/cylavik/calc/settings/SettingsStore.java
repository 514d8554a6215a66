/*
 * Defines an abstract typed key-value settings store: subclasses supply the raw contains, getAll,
 * remove and clear operations and the five primitive put/get pairs, and everything else is built
 * on them. The overloaded put and get methods forward to the typed ones, so the static type of the
 * value or default decides which slot is used. Richer values sit on top: doubles as long bits,
 * CalcValue as a serialized string, and Key and Enum constants as their names. Their readers fall
 * back to the default on absent or unreadable data. Bulk copies and dump work from the map
 * returned by getAll.
 */
package uk.co.cylavik.calc.settings;

import java.util.Map;
import java.util.Set;

import uk.co.mironia.calculator.DebugLog;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.angle.CalcReal;
import uk.co.cylavik.angle.CalcValue;

/**
 * Typed key-value store. Each put returns this so calls can be chained, and each typed getter
 * falls back to the given default.
 */
public abstract class SettingsStore {

  /**
   * Abstract query that sees every stored type, so it answers for keys the typed getters cannot
   * read.
   */
  public abstract boolean contains(String key);

  /**
   * Raw map of all entries; copyFrom and dump read it through asMap and dispatch on each value's
   * runtime type.
   */
  public abstract Map getAll();

  /**
   * Alias of getAll; copyFrom and dump call this one, so an override here changes what they see.
   */
  public Map asMap() {
    return getAll();
  }

  /**
   * Returns this, like every put, so removals can be chained with writes.
   */
  public abstract SettingsStore remove(String key);

  /**
   * Also returns this, so a store can be cleared and refilled in one chained expression.
   */
  public abstract SettingsStore clear();

  //  Saves pending writes; a store that writes through has nothing to save.
  public boolean commit() {
    // The base always reports success, so callers can test the result without knowing whether a
    // subclass buffers writes.
    return true;
  }

  public abstract SettingsStore putString(String key, String value);

  public abstract SettingsStore putBoolean(String key, boolean value);

  public abstract SettingsStore putInt(String key, int value);

  public abstract SettingsStore putLong(String key, long value);

  public abstract SettingsStore putFloat(String key, float value);

  public abstract String getString(String key, String defaultValue);

  public abstract boolean getBoolean(String key, boolean defaultValue);

  public abstract int getInt(String key, int defaultValue);

  public abstract long getLong(String key, long defaultValue);

  public abstract float getFloat(String key, float defaultValue);

  /**
   * The put overloads only forward; Java picks one by the argument's static type, so put(key, 5)
   * stores an int and put(key, 5L) a long.
   */
  public SettingsStore put(String key, String value) {
    return putString(key, value);
  }

  public SettingsStore put(String key, boolean value) {
    return putBoolean(key, value);
  }

  public SettingsStore put(String key, int value) {
    return putInt(key, value);
  }

  public SettingsStore put(String key, long value) {
    return putLong(key, value);
  }

  public SettingsStore put(String key, float value) {
    return putFloat(key, value);
  }

  /**
   * Likewise each get overload is chosen by the default's static type, so get(key, 0) reads the
   * int slot; the default's type must match how the value was put.
   */
  public String get(String key, String defaultValue) {
    return getString(key, defaultValue);
  }

  public boolean get(String key, boolean defaultValue) {
    return getBoolean(key, defaultValue);
  }

  public int get(String key, int defaultValue) {
    return getInt(key, defaultValue);
  }

  public long get(String key, long defaultValue) {
    return getLong(key, defaultValue);
  }

  public float get(String key, float defaultValue) {
    return getFloat(key, defaultValue);
  }

  /**
   * The base reports true, and nothing in this class reads the result.
   */
  public boolean isPersistent() {
    return true;
  }

  /**
   * Each value is stored by its runtime type. Values of any other type, including null, are
   * skipped silently. Doubles go through put(double), so they end up stored as long bits.
   */
  public SettingsStore putAll(Map values) {
    // The unchecked cast assumes String keys; a non-String key throws ClassCastException when
    // entry.getKey() is assigned to key.
    for (Map.Entry<String, Object> entry : ((Map<String, Object>) values).entrySet()) {
      String key = entry.getKey();
      Object value = entry.getValue();
      if (value instanceof String) {
        put(key, (String)value);
      } else if (value instanceof Boolean) {
        put(key, ((Boolean)value).booleanValue());
      } else if (value instanceof Integer) {
        put(key, ((Integer)value).intValue());
      } else if (value instanceof Long) {
        put(key, ((Long)value).longValue());
      } else if (value instanceof Float) {
        put(key, ((Float)value).floatValue());
      } else if (value instanceof Double) {
        put(key, ((Double)value).doubleValue());
      }
    }
    // Returning this lets a bulk load be followed directly by commit().
    return this;
  }

  /**
   * Copies only the listed keys that are present in other. A listed key absent from other is left
   * as it is here, not removed.
   */
  public void copyFrom(SettingsStore other, String ... keys) {
    // The other store's map is fetched once, and each listed value goes through the put overload
    // of its runtime type, the same dispatch as putAll.
    Map map = other.asMap();
    for (String key : keys) {
      // containsKey is used rather than a null check, so a key mapped to null is looked at,
      // matches no branch and is skipped.
      if (map.containsKey(key)) {
        Object value = map.get(key);
        if (value instanceof String) {
          put(key, (String)value);
        } else if (value instanceof Boolean) {
          put(key, ((Boolean)value).booleanValue());
        } else if (value instanceof Integer) {
          put(key, ((Integer)value).intValue());
        } else if (value instanceof Long) {
          put(key, ((Long)value).longValue());
        } else if (value instanceof Float) {
          put(key, ((Float)value).floatValue());
        } else if (value instanceof Double) {
          put(key, ((Double)value).doubleValue());
        }
      }
    }
  }

  //  Doubles are stored as their long bit patterns.
  public SettingsStore put(String key, double value) {
    // Example: 1.0 is stored as the long 0x3FF0000000000000 through put(String, long), so getLong
    // on that key returns those bits, not 1.
    put(key, Double.doubleToLongBits(value));
    return this;
  }

  /**
   * Reads back the long bit pattern written by put(double). The default is passed in as bits, so
   * an absent key returns it unchanged.
   */
  public double get(String key, double defaultValue) {
    // If the long getter throws ClassCastException, the default is returned instead of the
    // exception.
    try {
      // Example: after put(k, 2.5), get(k, 0.0) gives 2.5; with k absent, the bits of 0.0 come
      // back and convert to 0.0 again.
      return Double.longBitsToDouble(get(key, Double.doubleToLongBits(defaultValue)));
    } catch (ClassCastException ex) {
      return defaultValue;
    }
  }

  /**
   * A stored value not among validValues yields defaultValue, which need not be in the list
   * itself.
   */
  public String getOneOf(String key, String defaultValue, String ... validValues) {
    // The match uses equals, so it is case-sensitive; with the key absent and a null default,
    // nothing matches and null is returned.
    String value = get(key, defaultValue);
    for (String validValue : validValues) {
      if (validValue.equals(value)) {
        return value;
      }
    }
    return defaultValue;
  }

  public int getOneOf(String key, int defaultValue, int ... validValues) {
    // Example: with valid values 0, 1 and 2, a stored 7 gives the default; an empty list always
    // gives the default.
    int value = get(key, defaultValue);
    for (int validValue : validValues) {
      if (value == validValue) {
        return value;
      }
    }
    return defaultValue;
  }

  /**
   * The stored value, or the default, is forced into min..max; with min 1 and max 9, a stored 12
   * gives 9.
   */
  public int getClamped(String key, int defaultValue, int min, int max) {
    // The default is clamped as well. min is tested first, so if min exceeds max, values below min
    // give min and all others give max.
    int value = get(key, defaultValue);
    if (value < min) {
      return min;
    } else if (value > max) {
      return max;
    } else {
      return value;
    }
  }

  /**
   * Same as the int version, with long bounds and a long default.
   */
  public long getClamped(String key, long defaultValue, long min, long max) {
    long value = get(key, defaultValue);
    if (value < min) {
      return min;
    } else if (value > max) {
      return max;
    } else {
      return value;
    }
  }

  public SettingsStore put(String key, CalcValue value) {
    // The string is read back by get(key, CalcValue) through CalcValue.fromString.
    put(key, CalcValue.serialize(value));
    return this;
  }

  /**
   * A string is parsed as a CalcValue, and a parse failure keeps the default. With no string, a
   * double stored as long bits is read, with NaN standing for absent. NaN and infinite doubles
   * also keep the default.
   */
  public CalcValue get(String key, CalcValue defaultValue) {
    CalcValue result = defaultValue;
    // The cast picks the String getter with a null default, so null here means no string is stored
    // under the key.
    String valueString = get(key, (String)null);
    if (valueString != null) {
      try {
        result = CalcValue.fromString(valueString);
      } catch (Exception ex) {
        // Keep the default value.
      }
    } else {
      double value = get(key, Double.NaN);
      if (!(Double.isNaN(value) || Double.isInfinite(value))) {
        // The double is rebuilt from its decimal text in radix 10, so 0.1 becomes the string "0.1"
        // rather than its exact binary expansion.
        result = CalcReal.ofString(Double.toString(value), 10);
      }
    }
    return result;
  }

  /**
   * A null key removes the entry, so a later get returns the default.
   */
  public SettingsStore put(String key, Key value) {
    if (value != null) {
      // Stored by toString and read back by get(key, Key) through Key.fromName.
      put(key, value.toString());
    } else {
      remove(key);
    }
    return this;
  }

  public Key get(String key, Key defaultValue) {
    // Key.fromName receives null when no string is stored; a null result, for any input, gives the
    // default.
    Key result = Key.fromName(get(key, (String)null));
    return result != null ? result : defaultValue;
  }

  /**
   * Null is stored as an empty string, which matches no constant name, so it reads back as the
   * default.
   */
  public SettingsStore put(String key, Enum value) {
    if (value == null) {
      put(key, "");
    } else {
      // toString is stored, while get reads it back with Enum.valueOf, which matches the constant
      // name; the two agree unless the enum overrides toString.
      put(key, value.toString());
    }
    return this;
  }

  /**
   * Reads the constant name first; with no string, falls back to an int ordinal. A missing key
   * (ordinal -1), an out-of-range ordinal or a type with no enum constants all give the default.
   */
  public Enum get(String key, Enum defaultValue, Class type) {
    Enum result;
    String stringValue = get(key, (String)null);
    if (stringValue != null) {
      try {
        // An unknown name throws IllegalArgumentException, which is caught and leads to the
        // default.
        result = Enum.valueOf(type, stringValue);
      } catch (IllegalArgumentException ex) {
        result = null;
      }
    } else {
      int intValue = get(key, -1);
      try {
        // getEnumConstants returns null for a class that is not an enum, hence the
        // NullPointerException catch. Example: ordinal 2 of an enum with three constants gives the
        // third constant.
        result = ((Enum[])(type.getEnumConstants()))[intValue];
      } catch (NullPointerException ex) {
        result = null;
      } catch (IndexOutOfBoundsException ex) {
        result = null;
      }
    }
    return result != null ? result : defaultValue;
  }

  /**
   * Logs each entry with its runtime type, which shows how it was stored, e.g. a double as Long.
   */
  public void dump() {
    for (Map.Entry entry : (Set<Map.Entry>)asMap().entrySet()) {
      Object value = entry.getValue();
      if (value == null) {
        // A null value has no class, so it is logged without the type suffix.
        DebugLog.debug("%s = %s", entry.getKey(), value);
      } else {
        DebugLog.debug("%s = %s (%s)", entry.getKey(), value, value.getClass().getSimpleName());
      }
    }
  }


}
