package uk.co.mironia.calculator;

import uk.co.cylavik.engine.Key;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.RpnStyle;

/**
 * Base for the key maps that build the key grids of the calculator.
 */
public abstract class BaseKeyMap {
    public abstract Key[][] createKeyMap(int rows, int columns, Calculator calc);

    public abstract Key[][] createAltKeyMap(int rows, int columns, Calculator calc);

    /**
     * Merges two key maps; where the overlay has a key, it wins.
     *
     * @param base    Base key map
     * @param overlay Key map laid over the base
     * @return the merged key map
     */
    protected static Key[][] mergeKeyMaps(Key[][] base, Key[][] overlay) {
        // The size comes from base, so base needs at least one row and overlay must be at least as
        // large. All rows are taken as the width of row 0.
        Key[][] merged = new Key[base.length][base[0].length];
        for (int row = 0; row < merged.length; row++) {
            for (int col = 0; col < merged[0].length; col++) {
                merged[row][col] = overlay[row][col] == null ? base[row][col] : overlay[row][col];
            }
        }
        return merged;
    }

    /**
     * Replaces every occurrence of one Key in the key map with another
     *
     * @param keyMap  Where the key pairs are to be replaced
     * @param replace Key we are replacing
     * @param with    new Key
     */
    protected void replaceKey(Key[][] keyMap, Key replace, Key with) {
        for (int i = 0; i < keyMap.length; i++) {
            Key[] row = keyMap[i];
            for (int j = 0; j < row.length; j++) {
                // Keys are matched by identity, and every matching cell is replaced in place.
                if (keyMap[i][j] == replace) {
                    keyMap[i][j] = with;
                }
            }
        }
    }

    /**
     * Adjusts the stack keys of the key map for the given RPN style
     *
     * @param keyMap Key map
     * @param order  Order
     */
    protected void applyLayoutOrder(Key[][] keyMap, RpnStyle order) {
        // XYZT uses ROLL and SWAPXY, USBE uses DROP and SWAP12, and any other style uses DROP and
        // SWAPXY. The key map is changed in place.
        switch (order) {
            case XYZT:
                replaceKey(keyMap, Key.DROP, Key.ROLL);
                replaceKey(keyMap, Key.SWAP12, Key.SWAPXY);
                break;
            case USBE:
                replaceKey(keyMap, Key.ROLL, Key.DROP);
                replaceKey(keyMap, Key.SWAPXY, Key.SWAP12);
                break;
            default:
                replaceKey(keyMap, Key.ROLL, Key.DROP);
                replaceKey(keyMap, Key.SWAP12, Key.SWAPXY);
                break;
        }
    }


}
