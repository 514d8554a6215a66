/*
 * Turns calculator key presses into display results, history entries and memory updates, and
 * leaves the entry parsing, display value and rendering to subclasses. The constructor maps key
 * ids to handlers, and pressKey and dispatchKey route each press to a handler, then clear shift
 * and hyp and refresh. Values pass through normalizeForDisplay before they are shown, stored in
 * history or shown as results. Settings and memory changes come back through onSettingsChanged and
 * onMemoryChanged, which swap the math engine, recompute key states and redraw. saveState and
 * restoreState keep the entry, the annunciators and subclass state in a Store under an engine-type
 * tag.
 */
package uk.co.cylavik.calc;

import display.AnnunciatorState;
import display.KeyActionListener;
import display.DisplayListener;
import display.KeyHandler;

import engine.Engine;

import events.EventHub;

import modes.CalcType;

import modes.DisplayMode;

import androidx.annotation.Keep;

import java.util.EnumMap;

import uk.co.cylavik.calc.math.ValueFormat;
import uk.co.cylavik.calc.settings.Settings;
import uk.co.cylavik.calc.settings.SettingsListener;
import uk.co.cylavik.calc.store.Store;
import uk.co.cylavik.calc.value.CalcDms;
import uk.co.cylavik.calc.value.CalcError;
import uk.co.cylavik.calc.value.CalcFraction;
import uk.co.cylavik.calc.value.CalcReal;
import uk.co.cylavik.calc.value.CalcValue;
import uk.co.cylavik.math.AngleUnit;

public abstract class CalcEngine implements SettingsListener, Memory.Listener {
  protected final EventHub eventHub = EventHub.create(this);
  protected final KeyStates keyStates;
  protected final AnnunciatorState annunciators = new AnnunciatorState();
  protected final Settings settings;
  protected KeyActionListener keyListener;
  protected DisplayListener displayListener;
  protected final CalcController host;
  /**
   * One handler per key id; registering a key again replaces its handler, so a subclass can
   * override any mapping made here.
   */
  private final java.util.EnumMap<KeyId, KeyHandler> keyHandlers = new java.util.EnumMap(KeyId.class);
  private final CalcType engineType;
  /**
   * Not final: onSettingsChanged replaces it with settings.getEngine() on each relevant change, so
   * handlers must read it at call time and not cache it.
   */
  protected Engine math;
  protected final CalcEntry entry;
  
  protected CalcEngine(CalcController host, CalcType engineType) {
    this.host = host;
    keyStates = host.getKeyStates();
    settings = host.getSettings();
    this.engineType = engineType;
    math = settings.getEngine();
    entry = new CalcEntry(settings);
    // Registers with settings and memory; unregister removes both, so a discarded engine needs
    // unregister to stop getting callbacks.
    settings.addListener(this);
    host.memory.addListener(this);
    
    registerHandler(KeyId.FRN, this::handleFraction);
    registerHandler(KeyId.DMS, this::handleDms);
    registerHandler(KeyId.CLR, id -> resetState());
    registerHandler(KeyId.CLS, id -> resetState());
    registerHandler(KeyId.FSE, this::cycleDisplayMode);
    registerHandler(KeyId.DRG, this::handleAngleUnit);
    registerHandler(KeyId.DRGC, this::handleAngleUnit);
    registerHandler(KeyId.ANS, this::sendAnswer);
    registerHandler(KeyId.MS, this::memoryStore);
    registerHandler(KeyId.MR, this::memoryRecall);
    registerHandler(KeyId.MP, this::memoryPlus);
    registerHandler(KeyId.MM, this::memoryMinus);
    registerHandler(KeyId.PI, id -> showValue(math.pi()));
    registerHandler(KeyId.E, id -> showValue(math.euler()));
    registerHandler(KeyId.DEC, id -> setRadix(10));
    registerHandler(KeyId.HEX, id -> setRadix(16));
    registerHandler(KeyId.OCT, id -> setRadix(8));
    registerHandler(KeyId.BIN, id -> setRadix(2));
    registerHandler(KeyId.TAB, id -> forwardKey(id, false));
    registerHandler(KeyId.CONV, id -> forwardKey(id, true));
    registerHandler(KeyId.CNST, id -> forwardKey(id, false));
    registerHandler(KeyId.STO, id -> forwardKey(id, true));
    registerHandler(KeyId.RCL, id -> forwardKey(id, false));
    registerHandler(KeyId.MENU, id -> forwardKey(id, false));
    registerHandler(KeyId.MODE, id -> forwardKey(id, false));
    
    // Runs last, after handlers and fields are set, so the first key states match the radix and
    // mode loaded from settings.
    updateKeyStates();
  }
  
  private void setRadix(int radix) {
    // Pressing the radix that is already active does nothing, and an open entry stays open;
    // otherwise the entry is committed before the radix changes.
    if (settings.getRadix() != radix) {
      commitEntry();
      settings.setRadix(radix);
      onRadixChanged();
    }
  }

  /**
   * Each FRN press steps through decimal, fraction, swapped fraction, decimal. For 1.75: the first
   * press converts it to a fraction and shows it if it fits the format; a press on a
   * default-style, top-heavy fraction shows the swapped style; a press on any other fraction falls
   * through to the decimal at the end.
   */
  private void toggleFraction() {
    CalcValue value = getDisplayValue();
    if (value.isError()) {
      return;
    }
    
    ValueFormat format = settings.toValueFormat();
    if (value instanceof CalcFraction) {
      CalcFraction fraction = (CalcFraction) value;
      if (fraction.isDefaultStyle() && fraction.isTopHeavy()) {
        CalcFraction swapped = fraction.swapStyle();
        // If the swapped style cannot be shown, control drops to the final line and the fraction
        // becomes a decimal.
        if (swapped.canDisplay(format)) {
          setResult(swapped, false);
          return;
        }
      }
    } else {
      value = math.toFraction(value);
      if (value instanceof CalcFraction) {
        CalcFraction fraction = (CalcFraction) value;
        if (fraction.canDisplay(format)) {
          setResult(fraction, false);
          return;
        }

        CalcFraction swapped = fraction.swapStyle();
        if (swapped.canDisplay(format)) {
          setResult(swapped, false);
          return;
        }
      }
    }
    
    // value may hold the result of toFraction here, so an error from that conversion is shown as
    // it is and not converted again.
    setResult(value.isError() ? value : math.toDecimal(value), false);
  }
  
  private void sendAnswer(KeyId id) {
    KeyActionListener listener = keyListener;
    if (listener != null) {
      listener.onKeyAction(KeyId.ANS);
    }
  }
  
  private void handleDms(KeyId id) {
    // A locked DMS entry takes the key as another DMS mark, with no commit and no toggle.
    if (isEntryLocked() && entry.isDmsEntry()) {
      entry.append(id);
      return;
    }

    // Records whether a commit happened on this press, so a value that was just committed is not
    // flipped straight back to decimal below.
    boolean committed = false;
    if (entry.hasExponent() || entry.isFractionEntry() || entry.hasExponentSign() || entry.isFractionComplete()) {
      committed = true;
      commitEntry();
    }

    // If the commit left the entry open, or nothing was committed, the key becomes part of the
    // typed number.
    if (entry.isEditing()) {
      entry.append(id);
      return;
    }

    CalcValue value = getDisplayValue();
    if (!value.isError()) {
      // A DMS value shown from earlier toggles back to decimal; any other value, or a value
      // committed on this press, is wrapped as DMS. An error value leaves the display unchanged.
      if (!committed && value instanceof CalcDms) {
        setResult(math.toDecimal(value), false);
        return;
      }

      setResult(new CalcDms(math.toDecimal(value)), false);
    }
  }
  
  private void handleAngleUnit(KeyId id) {
    // DRG only changes the angle mode; DRGC commits first and shows the value converted into the
    // new unit.
    if (id == KeyId.DRGC) {
      commitEntry();
    }
    CalcValue value = currentValue();
    // Runs for both keys and for error values, because convertAngle changes the angle mode setting
    // itself; only the converted value is discarded when the key is DRG.
    CalcValue converted = convertAngle(value);
    if ((id == KeyId.DRGC) && !value.isError()) {
      setResult(converted, false);
    }
  }
  
  private void handleFraction(KeyId id) {
    // An entry in exponent or DMS form is committed first; if that ends editing, the press toggles
    // the fraction display instead of appending.
    if (entry.isEditing() && (entry.hasExponent() || entry.hasExponentSign() || entry.isDmsEntry())) {
      commitEntry();
    }
    if (entry.isEditing()) {
      entry.append(id);
    } else {
      toggleFraction();
    }
  }
  
  private void cycleDisplayMode(KeyId id) {
    // Cycles STD, FIX, SCI, ENG and back to STD; any other mode is left as it is.
    switch (settings.getDisplayMode()) {
      case STD:
        settings.setDisplayMode(DisplayMode.FIX);
        break;
      case FIX:
        settings.setDisplayMode(DisplayMode.SCI);
        break;
      case SCI:
        settings.setDisplayMode(DisplayMode.ENG);
        break;
      case ENG:
        settings.setDisplayMode(DisplayMode.STD);
        break;
      default:
        break;
    }
  }
  
  private void memoryMinus(KeyId id) {
    // The four memory keys work on slot 0. Store, add and subtract run only when commitEntry
    // succeeds, so a failed commit leaves memory unchanged.
    if (commitEntry()) {
      host.memory.subtract(0, getDisplayValue(), math);
    }
  }
  
  private void memoryPlus(KeyId id) {
    if (commitEntry()) {
      host.memory.add(0, getDisplayValue(), math);
    }
  }
  
  private void memoryRecall(KeyId id) {
    // Recall does not commit; showValue gets the slot value as the engine produces it.
    showValue(host.memory.get(0, math));
  }
  
  private void memoryStore(KeyId id) {
    if (commitEntry()) {
      storeMemory(0, getDisplayValue());
    }
  }

  private void forwardKey(KeyId id, boolean commit) {
    KeyActionListener listener = keyListener;
    // With no listener the key is dropped and the entry is not committed either, because the null
    // check comes first; when commit is true, the key is forwarded only after a successful commit.
    if (listener != null && (!commit || commitEntry())) {
      listener.onKeyAction(id);
    }
  }

  public void addToHistory(CalcValue value) {
    CalcValue copyValue = value;
    // Unless the setting keeps fraction styles, fractions go into history in the default style, as
    // storeMemory does for memory.
    if (copyValue instanceof CalcFraction && !settings.isPreserveFractionStyle()) {
      copyValue = ((CalcFraction) copyValue).asDefaultStyle();
    }

    host.history.add(copyValue);
  }

  public void setDecimalPlaces(int places) {
    settings.setDecimalPlaces(places);
  }
  
  protected CalcValue applyBinary(KeyId key, CalcValue current, CalcValue previous) {
    switch (key) {
      case ADD:
        return math.add(current, previous);
      case SUB:
        return math.subtract(current, previous);
      case MUL:
        return math.multiply(current, previous);
      case DIV:
        return math.divide(current, previous);
      case MOD:
        return math.mod(current, previous);
      case POW:
        return math.power(current, previous);
      case ROOT:
        return math.root(current, previous);
      case NCR:
        return math.combinations(current, previous);
      case NPR:
        return math.permutations(current, previous);
      // (previous - current) / current * 100; for current 50 and previous 60 this is 10 / 50 * 100
      // = 20.
      case DPC:
        // Percentage change from current to previous
        return math.multiply(
            math.divide(
                math.subtract(previous, current),
                current),
            hundred);
      case AND:
        return math.and(current, previous);
      case OR:
        return math.or(current, previous);
      case XOR:
        return math.xor(current, previous);
      case NAND:
        return math.nand(current, previous);
      case NOR:
        return math.nor(current, previous);
      case XNOR:
        return math.xnor(current, previous);
      case ASL:
        return math.shiftLeftArithmetic(current, previous);
      case ASR:
        return math.shiftRightArithmetic(current, previous);
      case LSR:
        return math.shiftRightLogical(current, previous);
      default:
        // Any key that is not a binary operator gives an error value, not an exception.
        return CalcError.ERROR;
    }
  }
  
  public final void setResult(CalcValue value, boolean addToHistory) {
    // The entry is cleared first. The normalized value, not the raw one, is shown and added to history.
    entry.clear();
    CalcValue formatted = normalizeForDisplay(value);
    setDisplayValue(formatted);
    if (addToHistory) {
      addToHistory(formatted);
    }
    // refreshState runs before refreshDisplay, so the display draws the updated state; pressKey
    // and restoreState use the same order.
    refreshState();
    refreshDisplay();
  }
  
  protected abstract void loadEngineState(Store store);
  
  public final boolean matchesStoredType(Store store) {
    // The stored type defaults to this engine's own type, so a store with no engine-type key
    // counts as a match.
    return engineType == store.getEnum("engine-type", engineType, CalcType.class);
  }
  
  protected CalcValue applyUnary(KeyId key, CalcValue value) {
    switch (key) {
      case SGN:   return math.changeSign(value);
      case OVER:  return math.reciprocal(value);
        
      case SQR:   return math.square(value);
      case CUBE:  return math.cube(value);
      case SQRT:  return math.sqrt(value);
      case CBRT:  return math.cbrt(value);
        
      case LN:    return math.ln(value);
      case EX:    return math.exp(value);
      case LOG:   return math.log(value);
      case TENX:  return math.tenPow(value);

      case FACT:  return math.factorial(value);
        
      // With hyp on, the trigonometric keys use the hyperbolic functions, which take no angle
      // mode; hyp is read here, before pressKey clears it after the handler returns.
      case SIN:
        if (annunciators.hyp) return math.sinh(value);
        return math.sin(value, settings.getAngleMode());
        
      case COS:    
        if (annunciators.hyp) return math.cosh(value);
        return math.cos(value, settings.getAngleMode());
        
      case TAN:    
        if (annunciators.hyp) return math.tanh(value);
        return math.tan(value, settings.getAngleMode());
        
      case ASIN:
        if (annunciators.hyp) return math.asinh(value);
        return math.asin(value, settings.getAngleMode());
        
      case ACOS:    
        if (annunciators.hyp) return math.acosh(value);
        return math.acos(value, settings.getAngleMode());
        
      case ATAN:
        if (annunciators.hyp) return math.atanh(value);
        return math.atan(value, settings.getAngleMode());
      
      case NOT:  return math.not(value);
      case ROL:  return math.rotateLeft(value);
      case ROR:  return math.rotateRight(value);

      // Keys that are not unary operators give an error value.
      default:
        return CalcError.ERROR;
    }
  }
  
  void updateKeyStates() {
    int radix = settings.getRadix();
    boolean integerMode = settings.isIntegerMode();
    
    // A digit key is enabled only when its digit is below the radix: with radix 8, KP2 to KP7 are
    // enabled and KP8 to KPF are disabled. KP0 and KP1 are not set here.
    setKeyEnabled(KeyId.KP2, radix > 2);
    setKeyEnabled(KeyId.KP3, radix > 3);
    setKeyEnabled(KeyId.KP4, radix > 4);
    setKeyEnabled(KeyId.KP5, radix > 5);
    setKeyEnabled(KeyId.KP6, radix > 6);
    setKeyEnabled(KeyId.KP7, radix > 7);
    setKeyEnabled(KeyId.KP8, radix > 8);
    setKeyEnabled(KeyId.KP9, radix > 9);
    setKeyEnabled(KeyId.KPA, radix > 10);
    setKeyEnabled(KeyId.KPB, radix > 11);
    setKeyEnabled(KeyId.KPC, radix > 12);
    setKeyEnabled(KeyId.KPD, radix > 13);
    setKeyEnabled(KeyId.KPE, radix > 14);
    setKeyEnabled(KeyId.KPF, radix > 15);
    
    setKeyEnabled(KeyId.PNT, !integerMode);
    setKeyEnabled(KeyId.FSE, !integerMode);
    // TAB also needs a display mode other than STD.
    setKeyEnabled(KeyId.TAB, !integerMode && settings.getDisplayMode() != DisplayMode.STD);
    setKeyEnabled(KeyId.DRG, !integerMode);
    setKeyEnabled(KeyId.DRGC, !integerMode);
    setKeyEnabled(KeyId.EXP, !integerMode);
    setKeyEnabled(KeyId.OVER, !integerMode);
    // PC needs radix 10 as well as non-integer mode.
    setKeyEnabled(KeyId.PC, !integerMode && radix == 10);
    setKeyEnabled(KeyId.PI, !integerMode);
    setKeyEnabled(KeyId.E, !integerMode);
    setKeyEnabled(KeyId.FACT, !integerMode);
    setKeyEnabled(KeyId.NCR, !integerMode);
    setKeyEnabled(KeyId.NPR, !integerMode);
    setKeyEnabled(KeyId.LN, !integerMode);
    setKeyEnabled(KeyId.LOG, !integerMode);
    setKeyEnabled(KeyId.EX, !integerMode);
    setKeyEnabled(KeyId.TENX, !integerMode);
    setKeyEnabled(KeyId.SIN, !integerMode);
    setKeyEnabled(KeyId.COS, !integerMode);
    setKeyEnabled(KeyId.TAN, !integerMode);
    setKeyEnabled(KeyId.ASIN, !integerMode);
    setKeyEnabled(KeyId.ACOS, !integerMode);
    setKeyEnabled(KeyId.ATAN, !integerMode);
    setKeyEnabled(KeyId.HYP, !integerMode);
    setKeyEnabled(KeyId.AHYP, !integerMode);
    // FRN and DMS also depend on the host, and normalizeForDisplay reads these two key states to
    // decide whether fraction and DMS values survive.
    setKeyEnabled(KeyId.FRN, !integerMode && host.isFractionDmsEnabled());
    setKeyEnabled(KeyId.DMS, !integerMode && host.isFractionDmsEnabled());
    
    setKeyEnabled(KeyId.NOT, integerMode);
    setKeyEnabled(KeyId.AND, integerMode);
    setKeyEnabled(KeyId.OR, integerMode);
    setKeyEnabled(KeyId.XOR, integerMode);
    setKeyEnabled(KeyId.NAND, integerMode);
    setKeyEnabled(KeyId.NOR, integerMode);
    setKeyEnabled(KeyId.XNOR, integerMode);
    setKeyEnabled(KeyId.ASL, integerMode);
    setKeyEnabled(KeyId.ASR, integerMode);
    setKeyEnabled(KeyId.LSR, integerMode);
    setKeyEnabled(KeyId.ROL, integerMode);
    setKeyEnabled(KeyId.ROR, integerMode);

    // The radix keys are hidden, not disabled, when radix modes are off; pressKey ignores hidden
    // keys silently, while a disabled key also cancels shift.
    keyStates.setState(KeyId.DEC, settings.isRadixModesEnabled() ? KeyEntry.State.ENABLED : KeyEntry.State.HIDDEN);
    keyStates.setState(KeyId.HEX, settings.isRadixModesEnabled() ? KeyEntry.State.ENABLED : KeyEntry.State.HIDDEN);
    keyStates.setState(KeyId.OCT, settings.isRadixModesEnabled() ? KeyEntry.State.ENABLED : KeyEntry.State.HIDDEN);
    keyStates.setState(KeyId.BIN, settings.isRadixModesEnabled() ? KeyEntry.State.ENABLED : KeyEntry.State.HIDDEN);

    setKeyEnabled(KeyId.CONV, !integerMode);
    setKeyEnabled(KeyId.CNST, !integerMode);
  }

  /**
   * Clears only the shift and hyp annunciators; the entry and display value are left as they are.
   */
  public void resetState() {
    annunciators.shift = false;
    annunciators.hyp = false;

    refreshState();
    refreshDisplay();
  }

  public void clearHistory() {
    host.history.clear();
  }

  public void clearMemory() {
    host.memory.clear();
  }

  protected CalcValue convertAngle(CalcValue value) {
    AngleUnit old = settings.getAngleMode();
    AngleUnit next;
    
    // Cycles DEG, RAD, GRD and back to DEG; any other unit goes to DEG.
    switch (old) {
      case DEG:
        next = AngleUnit.RAD;
        break;
      case RAD:
        next = AngleUnit.GRD;
        break;
      case GRD:
      default:
        next = AngleUnit.DEG;
    }

    // The setting changes before the value is converted, and it changes even when the caller
    // throws the converted value away.
    settings.setAngleMode(next);
    return math.convertAngle(value, old, next);
  }

  public CalcValue currentValue() {
    // While a number is being typed it is parsed from the entry, so handlers see the typed value
    // before any commit.
    if (entry.isEditing()) {
      return entry.getValue(math);
    }
    return getDisplayValue();
  }

  public CalcValue getHistoryValue(int index) {
    return host.history.get(index, math);
  }

  public int getHistorySize() {
    return host.history.size();
  }

  public CalcValue getMemoryValue(int index) {
    return host.memory.get(index, math);
  }

  public int getMemorySize() {
    return host.memory.size();
  }

  @Override
  public void onMemoryChanged(int index) {
    // Only slot 0 matters here, because refreshDisplay sets the memory annunciator from slot 0
    // alone.
    if (index == 0) {
      refreshDisplay();
    }
  }
  
  public CalcType getEngineType() {
    return engineType;
  }

  protected abstract boolean commitEntry();
  protected abstract void refreshState();
  protected abstract void renderDisplay();
  protected abstract void onRadixChanged();
  protected abstract void onFormatChanged();
  protected abstract void saveEngineState(Store store);
  public abstract CalcValue getDisplayValue();
  public abstract void showValue(CalcValue value);
  public abstract void showPreview(CalcValue value);
  protected abstract void setDisplayValue(CalcValue value);

  /**
   * Checks run in order: DMS and fraction values become decimals when their key is not enabled; a
   * fraction that does not fit the format tries its swapped style and falls back to decimal; a DMS
   * value that does not fit becomes decimal. Other values pass through unchanged.
   */
  protected CalcValue normalizeForDisplay(CalcValue value) {
    if (value instanceof CalcDms && keyStates.getState(KeyId.DMS) != KeyEntry.State.ENABLED) {
      return math.toDecimal(value);
    }
    if (value instanceof CalcFraction && keyStates.getState(KeyId.FRN) != KeyEntry.State.ENABLED) {
      return math.toDecimal(value);
    }

    ValueFormat format = settings.toValueFormat();
    if (value instanceof CalcFraction && !((CalcFraction) value).canDisplay(format)) {
      CalcFraction swapped = ((CalcFraction) value).swapStyle();
      if (swapped.canDisplay(format)) {
        value = swapped;
      } else {
        value = math.toDecimal(value);
      }
    }
    if (value instanceof CalcDms && !((CalcDms) value).canDisplay(format)) {
      value = math.toDecimal(value);
    }

    return value;
  }

  /**
   * Defaults to false; handleDms consults it to keep appending DMS marks while an entry is locked.
   */
  protected boolean isEntryLocked() {
    return false;
  }

  protected boolean isInErrorState() {
    return getDisplayValue().isError();
  }

  public void pressKey(KeyId key) {
    // Hidden keys are ignored completely; a disabled key only cancels a pending shift, so a
    // shifted press on an unavailable key does not leave shift on.
    KeyEntry.State keyState = keyStates.getState(key);

    if (keyState == KeyEntry.State.HIDDEN) {
      return;
    }

    if (keyState == KeyEntry.State.DISABLED) {
      if (annunciators.shift) {
        annunciators.shift = false;
        refreshDisplay();
      }
      return;
    }

    // SHIFT, HYP and AHYP only toggle annunciators and never reach a handler; HYP and AHYP toggle
    // the same flag.
    if (key == KeyId.SHIFT) {
      annunciators.shift = !annunciators.shift;
      refreshDisplay();
      return;
    }

    if (key == KeyId.HYP || key == KeyId.AHYP) {
      annunciators.hyp = !annunciators.hyp;
      refreshDisplay();
      return;
    }

    // After a handled key both modifiers are cleared, so shift and hyp apply to one operation
    // only; a key with no handler changes nothing and keeps the modifiers.
    KeyHandler handler = keyHandlers.get(key);
    if (handler != null) {
      handler.handle(key);
      annunciators.shift = false;
      annunciators.hyp = false;
      refreshState();
      refreshDisplay();
    }
  }

  public boolean hasMemory() {
    return host.memory.hasValues();
  }

  public final void restoreState(Store store) {
    try {
      // A store written by another engine type resets the modifiers instead of loading; any
      // exception during loading also resets, and both paths still refresh at the end.
      if (!matchesStoredType(store)) {
        resetState();
      } else {
        annunciators.shift = store.getBoolean("shift-active", false);
        annunciators.hyp = store.getBoolean("hyp-active", false);
        entry.load(store, "entry");
        loadEngineState(store);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
      resetState();
    }

    refreshState();
    refreshDisplay();
  }

  @Keep
  public boolean isHypActive() {
    return annunciators.hyp;
  }

  @Keep
  public boolean isShiftActive() {
    return annunciators.shift;
  }

  public void unregister() {
    settings.removeListener(this);
    host.memory.removeListener(this);
  }

  /**
   * On press, the shifted entry wins when shift is on and it has a real key; otherwise the plain
   * key is pressed. On release, only the shifted entry acts, and the plain key is ignored.
   */
  public void dispatchKey(KeyEntry key, KeyEntry shifted, boolean released) {
    if (!released) {
      if (annunciators.shift && shifted != null && shifted.keyId != KeyId.NONE) {
        pressKey(shifted.keyId);
        return;
      }

      if (key != null) {
        pressKey(key.keyId);
      }
      return;
    }

    if (shifted != null) {
      // A released AHYP sets shift and hyp together: with both on it toggles both off; otherwise
      // it toggles on only the ones that are off, so shift on and hyp off ends with both on.
      if (shifted.keyId == KeyId.AHYP) {
        if (annunciators.shift && annunciators.hyp) {
          pressKey(KeyId.SHIFT);
          pressKey(KeyId.HYP);
          return;
        }
        if (!annunciators.shift) {
          pressKey(KeyId.SHIFT);
        }
        if (!annunciators.hyp) {
          pressKey(KeyId.HYP);
        }
        return;
      }

      pressKey(shifted.keyId);
    }
  }

  public final void saveState(Store store) {
    // The keys written here are the ones restoreState reads; engine-type is what matchesStoredType
    // checks.
    store.putEnum("engine-type", engineType);
    store.putBoolean("shift-active", annunciators.shift);
    store.putBoolean("hyp-active", annunciators.hyp);
    entry.save(store, "entry");
    saveEngineState(store);
  }

  public void setKeyListener(KeyActionListener listener) {
    this.keyListener = listener;
  }

  public void setDisplayListener(DisplayListener listener) {
    this.displayListener = listener;
    // Refreshes at once so a new listener gets the current annunciators and settings without
    // waiting for a key press.
    refreshState();
    refreshDisplay();
  }

  protected void setKeyEnabled(KeyId key, boolean enabled) {
    keyStates.setState(key, enabled ? KeyEntry.State.ENABLED : KeyEntry.State.DISABLED);
  }

  @Override
  public void onSettingsChanged(long changes) {
    // Changes made while another calculator type is active are ignored, including the engine swap.
    if (settings.getCalcType() != engineType) {
      return;
    }

    math = settings.getEngine();

    // changes is a bit mask tested against three masks; a change with only bit 0x20 set runs
    // onFormatChanged and the refresh, because 0x41f7 includes that bit, but not updateKeyStates,
    // because 0x118 does not.
    if ((changes & 0x20L) != 0L) {
      onFormatChanged();
    }
    if ((changes & 0x118L) != 0L) {
      updateKeyStates();
    }
    if ((changes & 0x41f7L) != 0L) {
      refreshState();
      refreshDisplay();
    }
  }

  public void storeMemory(int memory, CalcValue value) {
    CalcValue copyValue = value;
    if (copyValue instanceof CalcFraction && !settings.isPreserveFractionStyle()) {
      copyValue = ((CalcFraction) copyValue).asDefaultStyle();
    }

    host.memory.set(memory, copyValue);
  }

  protected void registerHandler(KeyId key, KeyHandler handler) {
    keyHandlers.put(key, handler);
  }

  /**
   * Scans every key id and overwrites any handler already registered for keys of that type, so the
   * order of calls decides which handler stays.
   */
  protected void registerHandlerForType(KeyType type, KeyHandler handler) {
    for (KeyId key : KeyId.values()) {
      if (key.type == type) {
        keyHandlers.put(key, handler);
      }
    }
  }

  protected final void refreshDisplay() {
    // The memory annunciator is taken from slot 0 on every refresh, before the subclass renders.
    annunciators.memory = host.memory.isSet(0);
    renderDisplay();

    DisplayListener listener = displayListener;
    if (listener != null) {
      listener.onDisplayChanged(annunciators, settings);
    }
  }

  public void recallHistory(int index) {
    // Indexes outside the list are ignored silently; recallMemory does the same for memory slots.
    if (index >= 0 && index < host.history.size()) {
      showValue(host.history.get(index, math));
    }
  }

  public void recallMemory(int index) {
    if (index >= 0 && index < host.memory.size()) {
      showValue(host.memory.get(index, math));
    }
  }

  /**
   * The factor of 100 used by the DPC percentage case in applyBinary.
   */
  protected static final CalcReal hundred = CalcReal.valueOf(100L, 10);
}
