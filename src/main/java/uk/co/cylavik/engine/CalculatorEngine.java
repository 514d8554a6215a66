/*
 * Implements the shared part of a calculator engine. It maps keys to listener objects and tracks
 * the shift and hyp modifiers. Each press goes through pressKey, which checks key availability,
 * runs the listener, clears the modifiers and redraws. Values reach the stack through enterValue,
 * which first coerces fractions and angles to forms the current settings can show. Results come
 * from applyUnary, applyBinary and applyConstant, using the arithmetic taken from the settings
 * model. Change notifications from that model refresh the arithmetic, key availability, labels and
 * display, while subclasses supply the stack, the labels and any extra saved state.
 */
package uk.co.cylavik.engine;

import java.util.EnumMap;

import uk.co.mironia.calculator.DebugLog;
import uk.co.cylavik.angle.Angle;
import uk.co.cylavik.angle.CalcReal;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.ChangeListener;
import uk.co.cylavik.calc.DisplayMode;
import uk.co.cylavik.calc.engine.AngleMode;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumericContext;
import uk.co.cylavik.calc.settings.SettingsStore;

public abstract class CalculatorEngine implements ChangeListener
{
    // modifier keys
    protected final ViewSettings modifiers = new ViewSettings();

    // one hundred, for percentage calculations
    protected static final CalcReal HUNDRED = CalcReal.ofLong(100, 10);

    // key handlers by key
    private final EnumMap keyHandlers = new EnumMap(Key.class);

    // the arithmetic engine used internally
    protected NumericContext arithmetic;

    protected KeyHandler keyHandler;
    /**
     * May stay null until setObserver is called; updateDisplay skips the annunciator update while
     * it is null.
     */
    protected CalculatorView observer;

    // shared key handlers
    private final KeyListener displayCycle = new DisplayModeCycleAction(this);
    /**
     * The same instance serves both DRG and DRGC, and clearHandler likewise serves both CLR and
     * CLS, so each listener must tell the keys apart through the key passed to onKey.
     */
    private final KeyListener angleCycle = new DrgcKeyAction(this);
    private final KeyListener clearHandler = new ClearKeyHandler(this);
    private final KeyListener answerHandler = new AnsKeyAction(this);
    private final KeyListener constantHandler = new ConstantKeyAction(this);
    /**
     * Taken from the device in the constructor; pressKey reads a key's status from it, and
     * updateKeyAvailability and setKeyEnabled write to it.
     */
    protected final KeyStateMap keyAvailability;

    /**
     * These listeners are built during field initialisation, which runs before the constructor
     * body assigns device, preferences and the other final fields.
     */
    private final KeyListener fractionHandler = new FractionKeyAction(this);
    private final KeyListener dmsHandler = new DmsKeyAction(this);
    private final KeyListener memoryStoreHandler = new MemoryStoreKeyHandler(this);
    private final KeyListener memoryRecallHandler = new MemoryRecallKeyHandler(this);
    private final KeyListener memoryPlusHandler = new MemoryPlusKeyHandler(this);
    private final KeyListener memoryMinusHandler = new MemoryMinusKeyHandler(this);

    // the model for settings
    public final Calculator preferences;

    // external editing support
    protected final DisplayEntry entryBuffer;

    // the model for storing stack, values and history
    protected final CalcEngine device;

    // the engine type
    private final CalcType engineType;

    /**
     * The steps run in order: copy the models from the device, attach as a preferences listener,
     * register the key handlers, then compute the initial key availability. No display refresh
     * happens here because no observer exists yet.
     */
    protected CalculatorEngine(CalcEngine device, CalcType engineType)
    {
        this.device = device;
        this.keyAvailability = device.getKeyStates();
        this.preferences = device.getModeManager();
        this.engineType = engineType;
        this.arithmetic = preferences.getEngine();

        this.entryBuffer = new DisplayEntry(preferences);

        preferences.addListener(this);

        // EnumMap.put replaces any earlier entry, so when a key is registered twice the later
        // registration wins, including registrations made by subclass constructors that run after
        // this one.
        registerHandler(Key.FRN, fractionHandler);
        registerHandler(Key.DMS, dmsHandler);
        registerHandler(Key.CLR, clearHandler);
        registerHandler(Key.CLS, clearHandler);
        registerHandler(Key.FSE, displayCycle);
        registerHandler(Key.DRG, angleCycle);
        registerHandler(Key.DRGC, angleCycle);
        registerHandler(Key.ANS, answerHandler);
        registerHandler(Key.MS, memoryStoreHandler);
        registerHandler(Key.MR, memoryRecallHandler);
        registerHandler(Key.MP, memoryPlusHandler);
        registerHandler(Key.MM, memoryMinusHandler);
        // This walks every Key value and assigns the same listener to each key whose category is
        // CONSTANT; any registerHandler call after it for such a key would replace that
        // assignment.
        registerGroup(KeyCategory.CONSTANT, constantHandler);

        registerHandler(Key.DEC, new SetRadixAction(this, 10));
        registerHandler(Key.HEX, new SetRadixAction(this, 16));
        registerHandler(Key.OCT, new SetRadixAction(this, 8));
        registerHandler(Key.BIN, new SetRadixAction(this, 2));

        registerHandler(Key.TAB, new ForwardKeyAction(this, false));
        registerHandler(Key.CONV, new ForwardKeyAction(this, true));
        registerHandler(Key.CNST, new ForwardKeyAction(this, false));
        registerHandler(Key.STO, new ForwardKeyAction(this, true));
        registerHandler(Key.RCL, new ForwardKeyAction(this, false));
        registerHandler(Key.MENU, new ForwardKeyAction(this, false));

        // Availability is computed once here and afterwards only recomputed from onChange when a
        // matching field bit is set.
        updateKeyAvailability();
    }

    public CalcType getEngineType()
    {
        return engineType;
    }

    // dispose of the calculator, after final use
    // this detaches the listener registered in the constructor
    public void release()
    {
        preferences.removeListener(this);
    }

    /**
     * Handle the change notification from the preferences. If this notification applies to
     * this engine, it refreshes the arithmetic and any state affected by the changed fields.
     * 
     * @param fieldMask - flags indicating the fields changed
     */
    @Override
    public void onChange(long fieldMask)
    {
        // Notifications while the preferences are set to a different calculator type are ignored
        // entirely, including the arithmetic refresh.
        if (preferences.getCalcType() == engineType)
        {
            this.arithmetic = preferences.getEngine();

            // The three masks are tested independently, so one change can trigger several
            // refreshes. For example, 0x10 calls updateModes and also falls inside 0x20fb, so
            // labels and display are redrawn too. A mask of 0x04 falls only inside 0x8c, so it
            // recomputes key availability without a redraw.
            if ((fieldMask & 0x10L) != 0L)
                updateModes();

            if ((fieldMask & 0x8cL) != 0L)
                updateKeyAvailability();

            if ((fieldMask & 0x20fbL) != 0L)
            {
                updateLabels();
                updateDisplay();
            }
        }
    }

    public void setKeyHandler(KeyHandler keyHandler)
    {
        this.keyHandler = keyHandler;
    }

    /**
     * The labels and display are refreshed at once so a newly attached view shows the current
     * state without waiting for the next key press.
     */
    public void setObserver(CalculatorView observer)
    {
        this.observer = observer;

        // refresh the labels and the display
        updateLabels();
        updateDisplay();
    }

    public boolean isShiftActive()
    {
        return modifiers.shift;
    }

    public boolean isHypActive()
    {
        return modifiers.hyp;
    }

    /**
     * A short press uses the shifted key only when shift is active and a real shifted key is
     * assigned; otherwise it uses the base key. A long press ignores the base key completely, and
     * a null state for the chosen key does nothing.
     */
    public void handleKeyPress(KeyState base, KeyState shift, boolean longClick)
    {
        if (!longClick)
        {
            // if the shift key is active, and any shifted key is assigned
            // use that key in preference to the base one.
            if (modifiers.shift && (shift != null) && (shift.key != Key.NONE))
            {
                pressKey(shift.key);
            }
            else if (base != null)
            {
                pressKey(base.key);
            }
        }
        else
        {
            // only the shifted key is applied here
            if (shift != null)
            {
                // if it's the special "any inverse" key then toggle the
                // modifiers it stands for
                if (shift.key == Key.AHYP)
                {
                    // Each toggle goes through pressKey, so availability rules apply. With shift
                    // on and hyp off, only HYP is pressed, leaving both on. With both on, each is
                    // pressed once, leaving both off.
                    if (modifiers.shift && modifiers.hyp)
                    {
                        // both active: toggle both off
                        pressKey(Key.SHIFT);
                        pressKey(Key.HYP);
                    }
                    else
                    {
                        // turn on whichever is inactive
                        if (!modifiers.shift)
                            pressKey(Key.SHIFT);

                        if (!modifiers.hyp)
                            pressKey(Key.HYP);
                    }
                }
                else
                {
                    // just press the shifted key
                    pressKey(shift.key);
                }
            }
        }
    }

    /**
     * Perform the action for a key, taking into account the key's availability
     * and the active modifiers.
     * 
     * @param key the key pressed
     */
    public void pressKey(Key key)
    {
        // Hidden keys are ignored silently. Disabled keys only cancel a pending shift, leaving hyp
        // as it is. SHIFT, HYP and AHYP toggle their modifier without looking up a handler, and
        // every other key runs its registered listener.
        KeyStatus status = keyAvailability.getStatus(key);
        if (status == KeyStatus.HIDDEN)
        {
            // do nothing
        }
        else if (status == KeyStatus.DISABLED)
        {
            // drop the shift modifier if set
            if (modifiers.shift)
            {
                modifiers.shift = false;
                updateDisplay();
            }
        }
        else if (key == Key.SHIFT)
        {
            // Toggling shift leaves hyp untouched, so both modifiers can be active at once.
            modifiers.shift = !modifiers.shift;
            updateDisplay();
        }
        else if ((key == Key.HYP) || (key == Key.AHYP))
        {
            // Here AHYP toggles only hyp; the long-press path in handleKeyPress handles AHYP
            // itself before reaching pressKey.
            modifiers.hyp = !modifiers.hyp;
            updateDisplay();
        }
        else
        {
            // The map is a raw type, so the cast is needed; a value registered with something
            // other than a KeyListener would fail here at run time.
            KeyListener otherAction = (KeyListener)keyHandlers.get(key);
            if (otherAction != null)
            {
                otherAction.onKey(key);
                // Cleared after the handler runs, since handlers read the modifiers (applyUnary
                // reads hyp); each modifier applies to one key press only.
                modifiers.shift = modifiers.hyp = false;
                updateLabels();
                updateDisplay();
                logEvent("Stack:");
            }
            else
            {
                // When no listener is registered, the modifiers are kept and nothing is redrawn.
                DebugLog.error("Invoke: No function for key: %s", key);
            }
        }
    }

    /**
     * The category is compared by identity against each enum constant's category field, so keys
     * outside that category keep their existing handlers.
     */
    protected void registerGroup(KeyCategory category, KeyListener handler)
    {
        for (Key k : Key.values())
        {
            if (k.category == category)
                keyHandlers.put(k, handler);
        }
    }

    protected void registerHandler(Key key, KeyListener handler)
    {
        keyHandlers.put(key, handler);
    }

    /**
     * Final so that every value entered from any subclass passes through coerceValue and the same
     * label and display refresh.
     */
    public final void enterValue(CalcValue value, boolean addToHistory)
    {
        // The entry buffer is cleared first, so getResult afterwards reads the new top value
        // instead of evaluating stale input.
        entryBuffer.clear();

        // Coerced once, so the stack and history receive the same form.
        value = coerceValue(value);

        // update the top part of the stack
        updateTop(value);

        // also store the value in history if requested
        if (addToHistory)
            addToHistory(value);

        // refresh the labels and the display
        updateLabels();
        updateDisplay();
    }

    /**
     * A pending entry is evaluated with the current arithmetic without being committed, so the
     * stack is left unchanged.
     */
    public CalcValue getResult()
    {
        // check to see if we have anything being entered, and if so evaluate that
        return entryBuffer.isActive()
            ? entryBuffer.evaluate(arithmetic)
            : getTopValue();
    }

    protected boolean isTopError()
    {
        return getTopValue().isError();
    }

    /**
     * Angles are converted to reals when the DMS key is not enabled, and fractions when the FRN
     * key is not enabled. Both keys count as disabled under the integer engine or when the device
     * is not enabled. Otherwise a value the format cannot show is first tried in its other form
     * and then converted to a real.
     */
    protected CalcValue coerceValue(CalcValue value)
    {
        // see if we should convert these to an alternate option
        if ((value instanceof Angle) && (keyAvailability.getStatus(Key.DMS) != KeyStatus.ENABLED))
        {
            // we are in decimal mode but got a DMS value; convert to a decimal
            value = arithmetic.toReal(value);
        }
        else if ((value instanceof Fraction) && (keyAvailability.getStatus(Key.FRN) != KeyStatus.ENABLED))
        {
            // we are in decimal mode but got a fraction
            value = arithmetic.toReal(value);
        }
        else
        {
            // if we got a fraction that is too big for the display, switch
            // to the alternate display
            final NumberFormat format = preferences.getSnapshot();
            // For example, a fraction too wide in its current form but narrow enough once
            // toggleForm is applied is kept in the toggled form; if neither form fits, it becomes
            // a real.
            if (value instanceof Fraction)
            {
                Fraction fraction = (Fraction)value;
                if (!fraction.canDisplay(format))
                {
                    fraction = fraction.toggleForm();
                    if (fraction.canDisplay(format))
                        value = fraction;
                    else
                        value = arithmetic.toReal(value);
                }
            }

            // we have a value too large for the current display settings
            if ((value instanceof Angle) && !((Angle)value).canDisplay(format))
                value = arithmetic.toReal(value);
        }

        return value;
    }

    public void reset()
    {
        // reset any toggle keys
        modifiers.shift = false;
        modifiers.hyp = false;

        updateLabels();
        updateDisplay();
    }

    public int getMemorySize()
    {
        return device.memory.size();
    }

    public boolean hasMemoryValues()
    {
        return device.memory.hasAny();
    }

    public void clearAllMemory()
    {
        device.memory.clearAll();
        updateDisplay();
    }

    /**
     * Fractions are stored in default form unless the preferences ask to keep their style,
     * matching what addToHistory does.
     */
    public void setMemoryItem(int index, CalcValue value)
    {
        // ensure that the value is in default form.
        if ((value instanceof Fraction) && !preferences.isPreserveFractionStyle())
            value = ((Fraction)value).withDefaultForm();

        device.memory.store(index, value);
        // Only slot 0 is shown (the M annunciator), and updateDisplay reads it, so other indices
        // need no redraw.
        if (index == 0)
            updateDisplay();
    }

    public CalcValue getMemoryItem(int index)
    {
        return device.memory.recall(index, arithmetic);
    }

    /**
     * The recalled value goes through showValue, whose behaviour is left to the subclass.
     */
    public void recallMemory(int index)
    {
        // An out-of-range index is ignored without error; recallHistory does the same.
        if ((index >= 0) && (index < device.memory.size()))
            showValue(device.memory.recall(index, arithmetic));
    }

    public int getHistorySize()
    {
        return device.history.size();
    }

    public void clearHistory()
    {
        device.history.clear();
    }

    /**
     * The fraction style is normalised here instead of in enterValue, so the stack keeps the form
     * shown while history holds the default form.
     */
    public void addToHistory(CalcValue value)
    {
        // ensure that the value is in default form.
        if ((value instanceof Fraction) && !preferences.isPreserveFractionStyle())
            value = ((Fraction)value).withDefaultForm();

        device.history.push(value);
    }

    public CalcValue getHistoryItem(int index)
    {
        return device.history.getEntry(index, arithmetic);
    }

    /**
     * Indices below zero or at or beyond the history size are ignored.
     */
    public void recallHistory(int index)
    {
        if ((index >= 0) && (index < device.history.size()))
            showValue(device.history.getEntry(index, arithmetic));
    }

    protected abstract void logEvent(String value);

    public abstract void showValue(CalcValue value);

    protected abstract void updateTop(CalcValue value);

    public abstract void showAnswer(CalcValue value);

    public abstract CalcValue getTopValue();

    public void setDigits(int digits)
    {
        preferences.setPlaces(digits);
    }

    /**
     * The modes are captured before setAngleMode runs, so the conversion uses the old and new
     * modes even if the preferences react to the change.
     */
    protected CalcValue cycleAngleMode(CalcValue value)
    {
        // step DEG -> RAD -> GRD -> DEG and convert the value to the new mode
        AngleMode from = preferences.getAngleMode();
        AngleMode to;
        switch (from)
        {
        case DEG:
            to = AngleMode.RAD;
            break;
        case RAD:
            to = AngleMode.GRD;
            break;
        // GRD and any other mode wrap back to DEG.
        default:
            to = AngleMode.DEG;
            break;
        }
        preferences.setAngleMode(to);
        return arithmetic.convertAngle(value, from, to);
    }

    protected abstract void updateLabels();

    protected abstract void updateState();

    protected abstract void updateModes();

    protected abstract boolean commitEntry();

    /**
     * Only ENABLED or DISABLED is ever written here; HIDDEN is set directly, and only for the
     * radix keys.
     */
    protected void setKeyEnabled(Key key, boolean enable)
    {
        keyAvailability.setStatus(key, (enable) ? KeyStatus.ENABLED : KeyStatus.DISABLED);
    }

    /**
     * Digit key KPn is enabled only when the radix exceeds n. With radix 8, KP2 to KP7 are enabled
     * and KP8 to KPF disabled; with radix 16, all of them are enabled. KP0 and KP1 are not changed
     * here.
     */
    private void updateKeyAvailability()
    {
        final int r = preferences.getRadix();
        final boolean engineInteger = preferences.isIntegerEngine();

        setKeyEnabled(Key.KP2, r > 2);
        setKeyEnabled(Key.KP3, r > 3);
        setKeyEnabled(Key.KP4, r > 4);
        setKeyEnabled(Key.KP5, r > 5);
        setKeyEnabled(Key.KP6, r > 6);
        setKeyEnabled(Key.KP7, r > 7);
        setKeyEnabled(Key.KP8, r > 8);
        setKeyEnabled(Key.KP9, r > 9);
        setKeyEnabled(Key.KPA, r > 10);
        setKeyEnabled(Key.KPB, r > 11);
        setKeyEnabled(Key.KPC, r > 12);
        setKeyEnabled(Key.KPD, r > 13);
        setKeyEnabled(Key.KPE, r > 14);
        setKeyEnabled(Key.KPF, r > 15);

        // The decimal-only keys below are enabled exactly when the bitwise and shift keys further
        // down are disabled, since one set tests !engineInteger and the other engineInteger.
        setKeyEnabled(Key.PNT, !engineInteger);
        setKeyEnabled(Key.FSE, !engineInteger);
        // TAB also needs a display mode other than STD.
        setKeyEnabled(Key.TAB, !engineInteger && (preferences.getDisplayMode() != DisplayMode.STD));

        // angle mode keys
        setKeyEnabled(Key.DRG, !engineInteger);
        setKeyEnabled(Key.DRGC, !engineInteger);

        setKeyEnabled(Key.EXP, !engineInteger);
        setKeyEnabled(Key.OVER, !engineInteger);
        // Percentage is allowed only in radix 10 with a non-integer engine.
        setKeyEnabled(Key.PC, !engineInteger && (r == 10));

        setKeyEnabled(Key.PI, !engineInteger);
        setKeyEnabled(Key.E, !engineInteger);
        setKeyEnabled(Key.FACT, !engineInteger);
        setKeyEnabled(Key.NCR, !engineInteger);
        setKeyEnabled(Key.NPR, !engineInteger);

        setKeyEnabled(Key.LN, !engineInteger);
        setKeyEnabled(Key.LOG, !engineInteger);
        setKeyEnabled(Key.EX, !engineInteger);
        setKeyEnabled(Key.TENX, !engineInteger);

        setKeyEnabled(Key.SIN, !engineInteger);
        setKeyEnabled(Key.COS, !engineInteger);
        setKeyEnabled(Key.TAN, !engineInteger);
        setKeyEnabled(Key.ASIN, !engineInteger);
        setKeyEnabled(Key.ACOS, !engineInteger);
        setKeyEnabled(Key.ATAN, !engineInteger);
        setKeyEnabled(Key.HYP, !engineInteger);
        setKeyEnabled(Key.AHYP, !engineInteger);

        // FRN and DMS also need the device to be enabled, and coerceValue converts fractions and
        // angles to reals whenever these keys are not enabled.
        setKeyEnabled(Key.FRN, !engineInteger && device.isEnabled());
        setKeyEnabled(Key.DMS, !engineInteger && device.isEnabled());
        setKeyEnabled(Key.NOT, engineInteger);
        setKeyEnabled(Key.AND, engineInteger);
        setKeyEnabled(Key.OR, engineInteger);
        setKeyEnabled(Key.XOR, engineInteger);
        setKeyEnabled(Key.NAND, engineInteger);
        setKeyEnabled(Key.NOR, engineInteger);
        setKeyEnabled(Key.XNOR, engineInteger);

        setKeyEnabled(Key.ASL, engineInteger);
        setKeyEnabled(Key.ASR, engineInteger);
        setKeyEnabled(Key.LSR, engineInteger);
        setKeyEnabled(Key.ROL, engineInteger);
        setKeyEnabled(Key.ROR, engineInteger);

        // The radix keys are hidden rather than disabled when radix modes are off, so pressKey
        // ignores them without cancelling shift.
        keyAvailability.setStatus(Key.DEC, preferences.isRadixModesEnabled() ? KeyStatus.ENABLED : KeyStatus.HIDDEN);
        keyAvailability.setStatus(Key.HEX, preferences.isRadixModesEnabled() ? KeyStatus.ENABLED : KeyStatus.HIDDEN);
        keyAvailability.setStatus(Key.OCT, preferences.isRadixModesEnabled() ? KeyStatus.ENABLED : KeyStatus.HIDDEN);
        keyAvailability.setStatus(Key.BIN, preferences.isRadixModesEnabled() ? KeyStatus.ENABLED : KeyStatus.HIDDEN);
    }

    /**
     * Final so that each redraw refreshes the memory flag and calls updateState before any
     * annunciators are drawn.
     */
    protected final void updateDisplay()
    {
        // Set before updateState so the subclass sees whether memory slot 0 is filled.
        modifiers.memoryFilled = device.memory.isFilled(0);
        updateState();
        if (observer != null)
            observer.updateAnnunciators(modifiers, preferences);
    }

    /**
     * The operands are passed to the arithmetic in x, y order. In debug mode, and for keys not
     * listed, the result is SpecialValue.NONE.
     */
    protected CalcValue applyBinary(Key key, CalcValue x, CalcValue y)
    {
        CalcValue result = SpecialValue.NONE;

        if (CalcEngine.isDebug())
        {
            // no calculation is done in this mode
        }
        else
        {
            switch (key)
            {
            case ADD:
                result = arithmetic.add(x, y);
                break;
            case SUB:
                result = arithmetic.subtract(x, y);
                break;
            case MUL:
                result = arithmetic.multiply(x, y);
                break;
            case DIV:
                result = arithmetic.divide(x, y);
                break;
            case MOD:
                result = arithmetic.modulo(x, y);
                break;
            case POW:
                result = arithmetic.pow(x, y);
                break;
            case ROOT:
                result = arithmetic.root(x, y);
                break;

            case DPC:
                // The percentage change from x to y is computed as (y − x) / x × 100. For example,
                // x = 50 and y = 60 give (10 / 50) × 100 = 20.
                result = arithmetic.multiply(arithmetic.divide(arithmetic.subtract(y, x), x), HUNDRED);
                break;

            case NCR:
                result = arithmetic.combinations(x, y);
                break;
            case NPR:
                result = arithmetic.permutations(x, y);
                break;
            case AND:
                result = arithmetic.bitAnd(x, y);
                break;
            case OR:
                result = arithmetic.bitOr(x, y);
                break;
            case XOR:
                result = arithmetic.bitXor(x, y);
                break;
            case NAND:
                result = arithmetic.bitNand(x, y);
                break;
            case NOR:
                result = arithmetic.bitNor(x, y);
                break;
            case XNOR:
                result = arithmetic.bitXnor(x, y);
                break;

            case ASL:
                result = arithmetic.shiftLeft(x, y);
                break;
            case ASR:
                result = arithmetic.shiftRight(x, y);
                break;
            case LSR:
                result = arithmetic.shiftRightUnsigned(x, y);
                break;
            }
        }

        return result;
    }

    /**
     * The trigonometric cases read modifiers.hyp, which is still set because pressKey clears the
     * modifiers only after the listener returns. In debug mode, and for unlisted keys, the result
     * is NONE.
     */
    protected CalcValue applyUnary(Key key, CalcValue value)
    {
        CalcValue result = SpecialValue.NONE;
        if (CalcEngine.isDebug())
        {
            // no calculation is done in this mode
        }
        else
        {
            switch (key)
            {
            case SGN:
                result = arithmetic.negate(value);
                break;
            case LN:
                result = arithmetic.ln(value);
                break;
            case LOG:
                result = arithmetic.log10(value);
                break;
            case EX:
                result = arithmetic.exp(value);
                break;
            case TENX:
                result = arithmetic.pow10(value);
                break;
            case SIN:
                // The hyp flag selects the hyperbolic variant, which takes no angle mode.
                result = (modifiers.hyp)
                    ? arithmetic.sinh(value)
                    : arithmetic.sin(value, preferences.getAngleMode());
                break;
            case COS:
                result = (modifiers.hyp)
                    ? arithmetic.cosh(value)
                    : arithmetic.cos(value, preferences.getAngleMode());
                break;
            case TAN:
                result = (modifiers.hyp)
                    ? arithmetic.tanh(value)
                    : arithmetic.tan(value, preferences.getAngleMode());
                break;
            case ASIN:
                result = (modifiers.hyp)
                    ? arithmetic.asinh(value)
                    : arithmetic.asin(value, preferences.getAngleMode());
                break;
            case ACOS:
                result = (modifiers.hyp)
                    ? arithmetic.acosh(value)
                    : arithmetic.acos(value, preferences.getAngleMode());
                break;
            case ATAN:
                result = (modifiers.hyp)
                    ? arithmetic.atanh(value)
                    : arithmetic.atan(value, preferences.getAngleMode());
                break;
            case SQR:
                result = arithmetic.square(value);
                break;
            case CUBE:
                result = arithmetic.cube(value);
                break;
            case SQRT:
                result = arithmetic.sqrt(value);
                break;
            case CBRT:
                result = arithmetic.cbrt(value);
                break;
            case OVER:
                result = arithmetic.reciprocal(value);
                break;
            case FACT:
                result = arithmetic.factorial(value);
                break;
            case NOT:
                result = arithmetic.bitNot(value);
                break;

            case ROL:
                result = arithmetic.rotateLeft(value);
                break;
            case ROR:
                result = arithmetic.rotateRight(value);
                break;
            }
        }

        return result;
    }

    /**
     * Unlike the unary and binary paths, this does not check debug mode; keys other than PI and E
     * return NONE.
     */
    protected CalcValue applyConstant(Key key)
    {
        CalcValue result = SpecialValue.NONE;

        switch (key)
        {
        case PI:
            result = arithmetic.pi();
            break;
        case E:
            result = arithmetic.euler();
            break;
        }

        return result;
    }

    protected abstract void saveExtraState(SettingsStore settings);

    /**
     * The engine type is written first so that isSameEngine can later tell whether the rest of the
     * stored state belongs to this engine.
     */
    public final void saveState(SettingsStore settings)
    {
        settings.put("engine-type", engineType);
        settings.put("shift-active", modifiers.shift);
        settings.put("hyp-active", modifiers.hyp);
        entryBuffer.save(settings, "entry");

        saveExtraState(settings);
    }

    /**
     * This engine's own type is passed as the fallback value for the lookup.
     */
    public final boolean isSameEngine(SettingsStore settings)
    {
        return this.engineType == settings.get("engine-type", engineType, CalcType.class);
    }

    protected abstract void loadExtraState(SettingsStore settings);

    /**
     * The modifiers, entry buffer and subclass state are restored only when the stored engine type
     * matches. Any exception prints its trace and falls back to reset. Labels and display are
     * redrawn in every case.
     */
    public final void restoreState(SettingsStore settings)
    {
        try
        {
            if (isSameEngine(settings))
            {
                modifiers.shift = settings.getBoolean("shift-active", false);
                modifiers.hyp = settings.getBoolean("hyp-active", false);
                this.entryBuffer.load(settings, "entry");

                loadExtraState(settings);
            }
            else
            {
                // we have the wrong state to restore. Set sensible defaults
                reset();
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            reset();
        }
        updateLabels();
        updateDisplay();
    }

    /**
     * A displayable improper fraction in default form is switched to its other form. A
     * non-fraction is normalised and entered as a fraction in whichever form fits. Every other
     * case is entered as a real, and enterValue's coerceValue may convert the result further.
     */
    protected void toggleFraction()
    {
        // if the current value is not an error and is a fraction, then test to see if it would
        // fit if we switch to mixed notation
        CalcValue value = getTopValue();
        // Only top values that are not errors are changed; each branch enters at most one value
        // and returns.
        if (!value.isError())
        {
            final NumberFormat format = preferences.getSnapshot();
            if (value instanceof Fraction)
            {
                Fraction fraction = (Fraction)value;
                // A fraction that is not in default form, or not improper, skips this branch and
                // is converted to a real by the final line.
                if (fraction.isDefaultForm() && fraction.isImproper())
                {
                    fraction = fraction.toggleForm();
                    if (fraction.canDisplay(format))
                    {
                        enterValue(fraction, false);
                        return;
                    }
                }
            }
            else
            {
                // try the normalized form of the value
                value = arithmetic.normalize(value);
                // If normalize does not produce a fraction, or neither form fits, control falls
                // through to the final line.
                if (value instanceof Fraction)
                {
                    Fraction fraction = (Fraction)value;
                    if (fraction.canDisplay(format))
                    {
                        enterValue(fraction, false);
                        return;
                    }
                    else
                    {
                        fraction = fraction.toggleForm();
                        if (fraction.canDisplay(format))
                        {
                            enterValue(fraction, false);
                            return;
                        }
                    }
                }
            }

            // An error produced by normalize is entered unchanged rather than converted to a real.
            enterValue(!value.isError() ? arithmetic.toReal(value) : value, false);
        }
    }

    /**
     * Returns false here; subclasses may override it.
     */
    protected boolean isBasicMode()
    {
        return false;
    }
}
