/*
 * Translates Android key presses into calculator Keys and supplies a keyboard-hint label for each
 * Key. The constructor fills lookup tables once, choosing bindings by whether the engine is
 * integer-based and by calculator type; buttonForKeyEvent then consults them on each key press,
 * and getLabel returns the label recorded for a Key. Ctrl and ctrl-shift presses are looked up by
 * keycode, plain presses are turned into a character through the device's layout, and a keycode
 * table serves as the fallback for both. The first binding of a Key sets its label, so binding
 * order decides which shortcut is shown.
 */
package uk.co.mironia.calculator;

import android.annotation.SuppressLint;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.util.HashMap;
import java.util.Map;

import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.RpnStyle;

@SuppressLint({ "UseSparseArrays", "InlinedApi" })
public class KeyMapper {

    // Keyed by the character the layout produces, so a later bindChar with the same character
    // would replace the earlier Key.
    private final Map<Character, Key> charButtons = new HashMap<Character, Key>();
    private final Map<Integer, Key> keyCodeButtons = new HashMap<Integer, Key>();

    private final Map<Integer, Key> ctrlButtons = new HashMap<Integer, Key>();
    private final Map<Integer, Key> ctrlShiftButtons = new HashMap<Integer, Key>();

    // Values are either a String such as "C-s" or a symbolic Key such as KB_ENTER or KB_SPACEBAR,
    // which is why the value type is Object.
    private final Map<Key, Object> buttonLabels = new HashMap<Key, Object>();

    // The calculator is read only here, so the bindings stay fixed for the life of this mapper.
    public KeyMapper(Calculator calculator) {

        // Always map digits and basic operators
        bindChar('?', Key.KB_HELP);
        bindChar('0', Key.KP0);
        bindChar('1', Key.KP1);
        bindChar('2', Key.KP2);
        bindChar('3', Key.KP3);
        bindChar('4', Key.KP4);
        bindChar('5', Key.KP5);
        bindChar('6', Key.KP6);
        bindChar('7', Key.KP7);
        bindChar('8', Key.KP8);
        bindChar('9', Key.KP9);
        bindChar('n', Key.SGN);
        bindChar('+', Key.ADD);
        bindChar('-', Key.SUB);
        bindChar('*', Key.MUL);
        bindChar('/', Key.DIV);
        bindChar('m', Key.MOD);
        bindChar('(', Key.OBKT);
        bindChar(')', Key.CBKT);
        bindChar('q', Key.SQRT);
        bindChar('Q', Key.SQR);
        bindChar('^', Key.POW);
        bindChar('r', Key.ROOT);

        bindCtrlKey(KeyEvent.KEYCODE_S, false, Key.MS, "C-s");
        bindCtrlKey(KeyEvent.KEYCODE_R, false, Key.MR, "C-r");
        bindCtrlKey(KeyEvent.KEYCODE_P, false, Key.MP, "C-p");
        bindCtrlKey(KeyEvent.KEYCODE_M, false, Key.MM, "C-m");
        bindCtrlKey(KeyEvent.KEYCODE_R, true, Key.RCL, "C-R");
        bindCtrlKey(KeyEvent.KEYCODE_S, true, Key.STO, "C-S");

        bindCtrlKey(KeyEvent.KEYCODE_D, false, Key.DEC, "C-d");
        bindCtrlKey(KeyEvent.KEYCODE_H, false, Key.HEX, "C-h");
        bindCtrlKey(KeyEvent.KEYCODE_O, false, Key.OCT, "C-o");
        bindCtrlKey(KeyEvent.KEYCODE_B, false, Key.BIN, "C-b");

        bindCtrlKey(KeyEvent.KEYCODE_C, false, Key.CONV, "C-c");
        bindCtrlKey(KeyEvent.KEYCODE_N, false, Key.CNST, "C-n");

        // Hex digits and bitwise operators, otherwise decimal and scientific functions
        if(calculator.isIntegerEngine()) {
            bindChar('a', Key.KPA);
            bindChar('b', Key.KPB);
            bindChar('c', Key.KPC);
            bindChar('d', Key.KPD);
            bindChar('e', Key.KPE);
            bindChar('f', Key.KPF);

            bindChar('!', Key.NOT);
            bindChar('&', Key.AND);
            bindChar('|', Key.OR);
            bindChar('x', Key.XOR);
        } else {
            bindChar('.', Key.PNT);
            // PNT keeps the label "." because '.' was bound first and later bindings never replace
            // a label.
            bindChar(',', Key.PNT);
            bindChar('e', Key.EXP);
            bindChar('o', Key.OVER);
            bindChar('%', Key.PC);
            bindChar(';', Key.FRN);
            bindChar('\'', Key.DMS);

            bindChar('s', Key.SIN);
            bindChar('S', Key.ASIN);
            bindChar('c', Key.COS);
            bindChar('C', Key.ACOS);
            bindChar('t', Key.TAN);
            bindChar('T', Key.ATAN);
            bindChar('h', Key.HYP);

            bindChar('l', Key.LN);
            bindChar('g', Key.LOG);
            bindChar('x', Key.EX);
            bindChar('G', Key.TENX);
            bindChar('!', Key.FACT);
            bindChar('R', Key.NCR);
            bindChar('P', Key.NPR);
            bindChar('p', Key.PI);
            bindChar('E', Key.E);

            bindChar('d', Key.DRG);
            bindChar('D', Key.DRGC);

            bindChar('f', Key.FSE);

            bindCtrlKey(KeyEvent.KEYCODE_T, false, Key.TAB, "C-t");
        }

        // Handle special behaviour depending on calculator type
        switch(calculator.getCalcType()) {
            case RPN:
                // Add RPN specific keys
                bindChar('v', calculator.getRpnStyle() == RpnStyle.XYZT ? Key.ROLL : Key.DROP);
                bindChar('w', calculator.getRpnStyle() == RpnStyle.USBE ? Key.SWAP12 : Key.SWAPXY);
                bindChar('z', Key.UNDO);
                bindChar('X', Key.LSTX);

                bindKeyCode(KeyEvent.KEYCODE_ENTER, Key.ENTER, Key.KB_ENTER);

                // ENTER already has the KB_ENTER label from the previous line, so this only adds
                // the numpad keycode.
                bindKeyCode(KeyEvent.KEYCODE_NUMPAD_ENTER, Key.ENTER, Key.KB_ENTER);

                bindKeyCode(KeyEvent.KEYCODE_DEL, Key.BSP, Key.KB_BSP);

                bindCtrlKey(KeyEvent.KEYCODE_K, false, Key.VSTK, "C-k");
                break;

            case STD:
                bindChar(' ', Key.CLR);

                bindKeyCode(KeyEvent.KEYCODE_ENTER, Key.EQU, Key.KB_ENTER);
                bindKeyCode(KeyEvent.KEYCODE_NUMPAD_ENTER, Key.EQU, Key.KB_ENTER);
                // EQU was already labelled KB_ENTER by the Enter binding, so '=' and the
                // numpad-equals binding below add lookups but do not change its label.
                bindChar('=', Key.EQU);
                bindKeyCode(KeyEvent.KEYCODE_NUMPAD_EQUALS, Key.EQU, Key.NONE);

                bindKeyCode(KeyEvent.KEYCODE_DEL, Key.DEL, Key.KB_BSP);

                bindCtrlKey(KeyEvent.KEYCODE_EQUALS, false, Key.ANS, "C-=");
                break;

            default:
                break;
        }
    }

    private void bindChar(char c, Key button) {
        // key events pass through a keyboard layout to produce a character,
        // so use the characters rather than keycodes
        charButtons.put(c, button);

        // For example, after '.' then ',' are bound to PNT, the label stays ".".
        if(!buttonLabels.containsKey(button)) {
            if(c == ' ') {
                buttonLabels.put(button, Key.KB_SPACEBAR);
            } else {
                buttonLabels.put(button, Character.toString(c));
            }
        }
    }

    private void bindKeyCode(int keyCode, Key button, Key symbolicLabel) {
        // use keycodes for control / function keys
        keyCodeButtons.put(keyCode, button);

        if(!buttonLabels.containsKey(button)) {
            buttonLabels.put(button, symbolicLabel);
        }
    }

    private void bindCtrlKey(int keyCode, boolean shiftedKey, Key button, String label) {
        // Check this API version supports the ctrl modifier
        if(VersionCompat.getSdkVersion() >= 11) {
            if(shiftedKey) {
                ctrlShiftButtons.put(keyCode, button);
            } else {
                ctrlButtons.put(keyCode, button);
            }
            if(!buttonLabels.containsKey(button)) {
                buttonLabels.put(button, label);
            }
        }
    }

    // Returns null when no table matches the press.
    public Key buttonForKeyEvent(int keyCode, int metaState, int deviceId) {
        Key key;

        boolean shift = (metaState & KeyEvent.META_SHIFT_ON) != 0;
        boolean ctrl = (metaState & KeyEvent.META_CTRL_ON) != 0;

        // With ctrl held, the character tables are skipped entirely, so a ctrl press never
        // resolves to a plain character binding.
        if(ctrl) {
            if (shift) {
                key = ctrlShiftButtons.get(keyCode);
            } else {
                key = ctrlButtons.get(keyCode);
            }
        } else {
            // KeyCharacterMap.get returns 0 when the key produces no character under this meta
            // state; no binding uses that character, so such keys fall through to the keycode
            // lookup.
            char c = (char)KeyCharacterMap.load(deviceId).get(keyCode, metaState);
            key = charButtons.get(c);
        }

        // Also catches ctrl presses absent from the ctrl tables, so Ctrl+Enter still resolves
        // through keyCodeButtons.
        if(key == null) {
            key = keyCodeButtons.get(keyCode);
        }

        return key;
    }

    public Object getLabel(Key button) {
        // Returns null for a Key that was never bound in this mapper.
        return buttonLabels.get(button);
    }
}
