/*
 * Creates one KeyState for every Key when constructed and keeps it for the map's lifetime. Callers
 * find a state by Key or by a text label. The lookup helpers turn key arrays into matching state
 * arrays for laying out rows and grids. Status changes go through to the KeyState, which notifies
 * its listener.
 */
package uk.co.cylavik.engine;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Associates each Key with its state.
 *
 */
public class KeyStateMap implements Iterable {
    /**
     * EnumMap keyed by Key, so iteration follows Key declaration order.
     */
    private final Map states = new EnumMap(Key.class);

    /**
     * Maps the single-character labels "0" to "F" to their digit keys. All other labels are
     * treated as constant names.
     */
    private static final Map keysByLabel = new HashMap<String, Key>();

    static {
        keysByLabel.put("0", Key.KP0);
        keysByLabel.put("1", Key.KP1);
        keysByLabel.put("2", Key.KP2);
        keysByLabel.put("3", Key.KP3);
        keysByLabel.put("4", Key.KP4);
        keysByLabel.put("5", Key.KP5);
        keysByLabel.put("6", Key.KP6);
        keysByLabel.put("7", Key.KP7);
        keysByLabel.put("8", Key.KP8);
        keysByLabel.put("9", Key.KP9);
        keysByLabel.put("A", Key.KPA);
        keysByLabel.put("B", Key.KPB);
        keysByLabel.put("C", Key.KPC);
        keysByLabel.put("D", Key.KPD);
        keysByLabel.put("E", Key.KPE);
        keysByLabel.put("F", Key.KPF);
    }

    public KeyStateMap() {
        for (Key key : Key.values()) {
            states.put(key, new KeyState(key));
        }
    }

    public KeyState getState(Key key) {
        return (KeyState) states.get(key);
    }

    /**
     * A label found in the table wins; otherwise it is looked up as a Key name, and null comes
     * back if neither matches. For example, "A" gives KPA, "ADD" gives ADD, and "+" gives null.
     */
    public KeyState getStateByLabel(String label) {
        Key key = keysByLabel.containsKey(label) ? (Key) keysByLabel.get(label) : Key.fromName(label);
        return key != null ? (KeyState) states.get(key) : null;
    }

    public KeyState[] getStates(Key[] keys) {
        KeyState[] result = new KeyState[keys.length];
        for (int i = 0; i < keys.length; ++i)
            result[i] = getState(keys[i]);

        return result;
    }

    /**
     * Rows are converted one by one, so rows of different lengths keep their shapes.
     */
    public KeyState[][] getStatesGrid(Key[][] keys) {
        KeyState[][] result = new KeyState[keys.length][];
        for (int i = 0; i < keys.length; ++i)
            result[i] = getStates(keys[i]);

        return result;
    }

    /**
     * Throws if key is null, because getState then returns null.
     */
    public void setStatus(Key key, KeyStatus status) {
        getState(key).setStatus(status);
    }

    public KeyStatus getStatus(Key key) {
        return getState(key).getStatus();
    }

    @Override
    public Iterator iterator() {
        return states.values().iterator();
    }

}
