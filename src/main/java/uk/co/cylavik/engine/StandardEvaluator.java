/*
 * Evaluates infix input with operator precedence and brackets. The stack list keeps the newest
 * entry at index 0, with values and operator keys alternating and each open-bracket marker pushed
 * with a zero above it. Typed digits collect in entryBuffer until commitEntry moves them onto the
 * stack. Key actions registered in the constructor work through the package-visible stack,
 * reduceTo, commit and clearRepeat, and reduceTo collapses pending operators into values. After
 * each operation the last operator and its right operand can be remembered so a repeated equals
 * applies them again. The stack, repeat state and bracket depth are persisted under std: keys.
 */
package uk.co.cylavik.engine;

import java.util.ArrayList;
import java.util.List;

import uk.co.mironia.calculator.DebugLog;
import uk.co.cylavik.angle.Angle;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.AutoRepeatMode;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.settings.SettingsStore;

public final class StandardEvaluator extends CalculatorEngine {
    /** calculation stack, holds CalcValue operands and Key operators */
    final List stack = new ArrayList();

    /** key (operator) to reuse on next operation */
    private Key repeatKey = null;
    
    /** Value to reuse via repeat key */
    private CalcValue repeatValue = null;
    
    private final KeyListener signAction = new SignKeyAction(this);

    private final KeyListener digitAction = new DigitKeyAction(this);

    private final KeyListener deleteAction = new BackspaceKeyAction(this);
    
    /**
     * This is package-visible because SignKeyAction routes negation through it.
     */
    final KeyListener operatorAction = new OperatorKeyAction(this);

    private final KeyListener binaryAction = new BinaryOperatorKeyAction(this);

    private final KeyListener equalsAction = new EvaluateAction(this);

    private final KeyListener percentAction = new PercentAction(this);

    private final KeyListener openBracketAction = new OpenBracketAction(this);

    private final KeyListener closeBracketAction = new CloseBracketAction(this);

    /**
     * DEL and BSP share one action, as do both unary categories. reset() runs last so the stack
     * holds a zero before the first key.
     */
    public StandardEvaluator(CalcEngine owner) {
        super(owner, CalcType.STD);
        registerGroup(KeyCategory.ENTRY, digitAction);
        registerGroup(KeyCategory.UNARY_OP_PRE, operatorAction);
        registerGroup(KeyCategory.UNARY_OP_POST, operatorAction);
        registerGroup(KeyCategory.BINARY_OP, binaryAction);
        registerHandler(Key.SGN, signAction);
        registerHandler(Key.DEL, deleteAction);
        registerHandler(Key.BSP, deleteAction);
        registerHandler(Key.EQU, equalsAction);
        registerHandler(Key.PC, percentAction);
        registerHandler(Key.OBKT, openBracketAction);
        registerHandler(Key.CBKT, closeBracketAction);
        reset();
    }
    
    @Override
    public void reset() {
        // The stack is left with a single zero, so later stack.get(0) calls have an entry.
        stack.clear();
        stack.add(0, arithmetic.zero());
        entryBuffer.clear();
        modifiers.bracketDepth = 0;
        repeatValue  = null;
        repeatKey = null;
        modifiers.repeatActive = false;
        super.reset();
    }

    @Override
    public void showValue(CalcValue value) {
        enterValue(value, false);
    }

    @Override
    public void showAnswer(CalcValue value) {
        // Pending operators, brackets and repeat state are cleared first, so the answer starts a
        // fresh calculation.
        reset();
        enterValue(value, false);
    }

    @Override
    public CalcValue getTopValue() {
        // Skips operator keys down to the nearest value, so ADD at 0 and 5 at 1 returns 5. A stack
        // of keys alone yields zero.
        int n = stack.size();
        for (int i = 0; i < n; i++) {
            StackMarker entry = (StackMarker)stack.get(i);
            if (entry instanceof CalcValue) {
                return arithmetic.coerce((CalcValue)entry);
            }
        }
        return arithmetic.zero();
    }

    public void evaluate() {
        commit(false);
    }
    
    /**
     * With repeat true and repeat on, equals on a lone value reapplies the stored operator. For
     * example, after 2 + 3 = leaves 5 with ADD and 3 remembered, another equals pushes 3 and ADD
     * and reduces to 8.
     */
    void commit(boolean repeat) {
        if (commitEntry()) {
            // A trailing operator, as in 5 + =, takes the nearest value as its right operand, so
            // the result is 5 + 5.
            if (!(stack.get(0) instanceof CalcValue)) {
                stack.add(0, getTopValue());
            }
            if (repeat && (modifiers.repeatActive || preferences.getAutoRepeatMode() == AutoRepeatMode.ALWAYS_ENABLED)
                    && stack.size() == 1 && repeatKey != null) {
                stack.add(0, repeatKey);
                stack.add(0, repeatValue);
            }
            // Precedence 0 does not stop at the first bracket, so every level is reduced and the
            // depth is cleared.
            enterValue(reduceTo(0), true);
            modifiers.bracketDepth = 0;
        }
    }

    /**
     * Collapses operators whose precedence is at least the given level, working from the newest.
     * Layout is value at 0, operator at 1, left operand at 2. With precedence 1, it stops after
     * removing one open bracket. It always stops on a SpecialValue. A Fraction is returned in
     * default form.
     */
    CalcValue reduceTo(int precedence) {
        CalcValue result = getTopValue();
        while (stack.size() >= 2) {
            logEvent("Calc: "); // Top of loop log event.
            // Index 1 is assumed to be an operator key whenever two or more entries remain.
            Key prevOp = (Key)stack.get(1);
            if (prevOp.precedence >= precedence) {
                if (prevOp == Key.OBKT) {
                    // The bracket marker and the value above it are replaced by that value alone.
                    result = getStackValue(0);
                    stack.remove(0);
                    stack.remove(0);
                    stack.add(0, result);
                    clearRepeat();
                    // a closing bracket removes only one bracket level
                    if (precedence == 1) break;
                } else if (stack.size() >= 3) {
                    // Index 2 is the left operand, so 3 at 0, SUB at 1 and 10 at 2 calls
                    // applyBinary(SUB, 10, 3).
                    CalcValue next = getStackValue(2);
                    result = getStackValue(0);
                    CalcValue arg = result;
                    result = applyBinary(prevOp, next, result);
                    stack.remove(0);
                    stack.remove(0);
                    stack.remove(0);
                    stack.add(0, result);
                    // An error result clears repeat. Otherwise, when repeat is on, the operator
                    // and its right operand are kept for the next equals.
                    if (result instanceof SpecialValue) {
                        clearRepeat();
                    } else if (modifiers.repeatActive || preferences.getAutoRepeatMode() == AutoRepeatMode.ALWAYS_ENABLED) {
                        repeatKey = prevOp;
                        repeatValue = arg;
                    }
                } else break;
            } else break;
            if (result instanceof SpecialValue)
                break;
        }        
        if (result instanceof Fraction)
            result = ((Fraction)result).withDefaultForm();
        return result;
    }
    
    final void clearRepeat() {
        repeatKey = null;
        repeatValue = null;
        modifiers.repeatActive = false;
    }
    
    /**
     * Throws ClassCastException when pos holds a Key, which PercentAction catches.
     */
    CalcValue getStackValue(int pos) {
        return arithmetic.coerce((CalcValue)stack.get(pos));
    }
    
    /**
     * Moves a typed entry onto the stack, replacing a value on top but keeping an operator under
     * it. Returns false when the resulting top value is an error. Many actions call it only for
     * this commit.
     */
    @Override
    protected boolean commitEntry() {
        final CalcValue value;
        if (entryBuffer.isActive()) {
            value = entryBuffer.evaluate(arithmetic);
            if (stack.get(0) instanceof CalcValue) {
                stack.remove(0);
            }
            stack.add(0, value);
            entryBuffer.clear();
            logEvent("Entry:");
        } else {
            // Without a typed entry, the nearest stack value decides the result.
            value = getTopValue();
        }
        return !value.isError();
    }
    
    /**
     * Replaces a value on top, or pushes above an operator. An error top clears repeat state.
     */
    @Override
    protected void updateTop(CalcValue value) {
        if (stack.get(0) instanceof CalcValue) {
            stack.remove(0);
        }
        stack.add(0, value);
        if (isTopError()) {
            clearRepeat();
        }
    }
    
    @Override
    protected void updateLabels() {
        // Shows the live entry while typing, otherwise the nearest value, and then the pending
        // operator indicator.
        if (observer != null) {
            if (entryBuffer.isActive()) {
                observer.setEntry(entryBuffer, preferences);
            } else {
                observer.showResult(getTopValue(), 0, preferences);
            }
            observer.setOperator(pendingBinaryOp());
        }
    }
    
    private Key pendingBinaryOp() {
        StackMarker marker = (StackMarker)stack.get(0);
        // Returns null while anything is being typed or when the top key's category is not
        // BINARY_OP.
        if (marker instanceof Key && !entryBuffer.isActive()) {
            Key key = (Key) marker;
            if (key.category == KeyCategory.BINARY_OP) {
                return key;
            }
        }
        return null;
    }
    
    @Override
    protected void updateState() {
        // Nothing to do for the standard evaluator.
    }
    
    @Override
    protected void saveExtraState(SettingsStore settings) {
        // Index 0, the newest entry, is written first as std:stack:0. Keys are stored as Key: plus
        // their name so loading can tell them from values.
        int count = stack.size();
        settings.put("std:stack", count);
        for (int i = 0; i < count; i++) {
            StackMarker marker = (StackMarker)stack.get(i);
            if (marker instanceof CalcValue ) {
                settings.put("std:stack:"+i, (CalcValue)marker);
            } else if (marker instanceof Key) {
                settings.put("std:stack:"+i, "Key:"+((Key)marker).toString());
            }
        }
        settings.put("std:repeat:active", modifiers.repeatActive);
        settings.put("std:repeat:key", repeatKey);
        settings.put("std:repeat:value", repeatValue);
        settings.put("std:depth", modifiers.bracketDepth);
    }
    
    @Override
    protected void loadExtraState(SettingsStore settings) {
        stack.clear();
        int count = settings.get("std:stack", 0);
        // Missing entries are skipped, so later ones shift down. The Key: prefix is 4 characters,
        // hence substring(4).
        for (int i = 0; i < count; i++) {
            String marker = settings.get("std:stack:"+i, (String)null);
            if (marker != null) {
                if (marker.startsWith("Key:")) {
                    stack.add(Key.fromName(marker.substring(4)));
                } else {
                    stack.add(CalcValue.fromString(marker));
                }
            }
        }
        // An empty restored stack gets a zero so reads of index 0 stay valid.
        if (stack.size() == 0) stack.add(arithmetic.zero());                
        modifiers.repeatActive = settings.get("std:repeat:active", false);
        repeatKey = settings.get("std:repeat:key", (Key)null);
        repeatValue = settings.get("std:repeat:value", (CalcValue)null);
        modifiers.bracketDepth = settings.get("std:depth", 0);
        // updateModes also redraws the labels for the restored state.
        updateModes();
    }
    
    public void resetTo(CalcValue value) {
        reset();
        // A null value leaves just the zero from reset.
        if (value != null) {
            enterValue(value, false);
        }
    }

    @Override
    protected void updateModes() {
        // A too-long entry is committed first so the loop below checks it as a stack value.
        if (entryBuffer.isActive() && entryBuffer.isTooLong())
            this.commitEntry();
        NumberFormat fmt = this.preferences.getSnapshot();
        int n = stack.size();
        for (int i = 0; i < n; i++) {
            final StackMarker marker = (StackMarker)stack.get(i);
            if (marker instanceof Fraction || marker instanceof Angle) {
                CalcValue value = (CalcValue)marker;
                // Fraction or Angle values that cannot be formatted under the current format are
                // replaced with toReal.
                if (!value.canDisplay(fmt)) {
                    stack.set(i, arithmetic.toReal(value));
                }
            }
        }
        updateLabels();
    }
    
    @Override
    protected void logEvent(String message) {
        if (DebugLog.enabled) {
            StringBuffer sb = new StringBuffer(message);
            // Entries are logged oldest first, with the typed entry in brackets and any repeat
            // shown as K=key:value. Nothing is built unless debug logging is on.
            for (int i = stack.size()-1; i >= 0; i--) {
                sb.append(' ');
                sb.append(stack.get(i));
            }
            if (entryBuffer.isActive()) {
                sb.append(" [");
                sb.append(entryBuffer.getText());
                sb.append("]");
            }
            if (repeatKey != null) {
                sb.append(" K=");
                sb.append(repeatKey);
                sb.append(":");
                sb.append(repeatValue);
            }
            DebugLog.debug(sb.toString());
        }
    }
}
