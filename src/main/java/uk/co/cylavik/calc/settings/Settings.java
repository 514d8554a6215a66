/*
 * Keeps the calculator's user options and the engine picked by radix, and tells registered
 * listeners what changed. Each setter first forces its input into the allowed values. It stores
 * the value and notifies only when the value differs, sending one bit per option (1 calcType up to
 * 65536 rpnUndoRestoreEntry). Setters that change other options too open a batch, so listeners get
 * one merged bitmask when the outermost batch closes. loadSettings and saveSettings move the
 * options to and from a Store, and toValueFormat copies them into a new ValueFormat for rendering.
 */
package uk.co.cylavik.calc.settings;

import options.AutoRepeatMode;
import options.CalcMode;
import options.CalcType;
import options.DigitGrouping;
import options.DisplayMode;
import options.IntegerConvMode;
import options.RpnStyle;
import options.SeparatorChar;

import engines.DecimalEngine;
import engines.Engine;
import engines.IntegerEngine;

import androidx.annotation.Keep;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import uk.co.cylavik.calc.math.ValueFormat;
import uk.co.cylavik.calc.store.Store;
import uk.co.cylavik.calc.value.CalcFraction;
import uk.co.cylavik.calc.value.CalcInt;
import uk.co.cylavik.math.AngleUnit;
import uk.co.cylavik.math.Combinatorics;
import uk.co.cylavik.math.Rational;

public class Settings {
    private final List<SettingsListener> listeners;

    public Settings() {
        this.listeners = new CopyOnWriteArrayList<>();
        // displayDigits and engineDigits are set to the same value before selectEngine(10), so the
        // engine setup does not change engineDigits and sends no notification.
        this.batchDepth = 0;
        this.pendingFlags = 0L;
        this.calcType = CalcType.STD;
        this.calcMode = CalcMode.SCI;
        this.rpnStyle = RpnStyle.USUE;
        this.rpnUndoRestoreEntry = false;
        this.radixModesEnabled = false;
        this.integerConvMode = IntegerConvMode.TRN;
        this.displayDigits = 10;
        this.engineDigits = 10;
        this.decimalPlaces = -1;
        this.angleMode = AngleUnit.DEG;
        this.displayMode = DisplayMode.STD;
        this.decimalPoint = SeparatorChar.DOT;
        this.digitGroupingSeparator = SeparatorChar.COMMA;
        this.digitGrouping = DigitGrouping.THREE;
        this.preserveFractionStyle = false;
        this.defaultFractionStyle = CalcFraction.FractionForm.MIXED;
        this.autoRepeatMode = AutoRepeatMode.DOUBLE_PRESS;
        selectEngine(10);
    }
    private Engine engine;
    private int displayDigits;
    private int engineDigits;
    private CalcType calcType;
    private CalcMode calcMode;
    private IntegerConvMode integerConvMode;
    private int decimalPlaces;
    private AngleUnit angleMode;
    private DisplayMode displayMode;
    private boolean fractionCharsLimited;
    private SeparatorChar decimalPoint;
    private SeparatorChar digitGroupingSeparator;
    private DigitGrouping digitGrouping;
    private AutoRepeatMode autoRepeatMode;
    private RpnStyle rpnStyle;
    private boolean rpnUndoRestoreEntry;
    private boolean radixModesEnabled;
    private boolean preserveFractionStyle;
    private CalcFraction.FractionForm defaultFractionStyle;
    private int batchDepth;
    private long pendingFlags;

    /**
     * Only 2, 8 and 16 build an IntegerEngine, and each fixes engineDigits at 12. Any other value,
     * including an invalid one such as 3, gets a new base-10 DecimalEngine sized to displayDigits.
     * A new engine is created on every call.
     */
    private void selectEngine(int radix) {
        switch (radix) {
            case 2: {
                this.engine = new IntegerEngine(2, 12, true, this.integerConvMode);
                this.setEngineDigits(12);
                break;
            }
            case 8: {
                this.engine = new IntegerEngine(8, 36, true, this.integerConvMode);
                this.setEngineDigits(12);
                break;
            }
            case 16: {
                this.engine = new IntegerEngine(16, 48, true, this.integerConvMode);
                this.setEngineDigits(12);
                break;
            }
            default: {
                this.engine = new DecimalEngine(10);
                this.setEngineDigits(this.displayDigits);
                break;
            }
        }
    }

    private void setEngineDigits(int engineDigits) {
        if (engineDigits != this.engineDigits) {
            this.engineDigits = engineDigits;
            // Bit 32 marks an engineDigits change. No public setter exists for it, so this bit
            // only fires as a side effect of changing the engine or the display digits.
            this.notifyListeners(32L);
        }
    }

    // While a batch is open, change flags are collected and sent when the outermost batch ends.
    private void notifyListeners(long flags) {
        if (this.batchDepth > 0) {
            this.pendingFlags |= flags;
            return;
        }
        for (SettingsListener listener : this.listeners) {
            // Iteration runs over a snapshot of the copy-on-write list. This check skips a
            // listener that an earlier listener removed during the same dispatch.
            if (!this.listeners.contains(listener)) continue;
            listener.onSettingsChanged(flags);
        }
    }

    private void beginBatch() {
        ++this.batchDepth;
    }

    /**
     * Nested batches only decrement the depth. The outermost end flushes all collected flags at
     * once. A batch in which nothing changed still calls listeners, with flags 0.
     */
    private void endBatch() {
        if (--this.batchDepth == 0) {
            this.notifyListeners(this.pendingFlags);
            this.pendingFlags = 0L;
        }
    }

    public void loadDisplayDigits(Store store, boolean loadDigitSetting) {
        if (loadDigitSetting) {
            // When loadDigitSetting is false the stored value is ignored and 10 is used.
            // setDisplayDigits accepts only 10 or 12 either way.
            this.setDisplayDigits(store.getIntChoice("displayDigits", 12, 10, 12));
        } else {
            this.setDisplayDigits(10);
        }
    }

    public void removeListener(SettingsListener listener) {
        this.listeners.remove(listener);
    }

    /**
     * These keys and names match the ones loadSettings reads for the same options.
     */
    public void saveSettings(Store store) {
        store.putEnum("calcMode", this.calcMode);
        store.putInt("radix", this.engine.radix);
        store.putEnum("display", this.displayMode);
        store.putInt("places", this.decimalPlaces);
        store.putEnum("angle", this.angleMode);
        store.putBoolean("preserve-fraction-style", this.preserveFractionStyle);
        store.putEnum("default-fraction-style", this.defaultFractionStyle);
    }

    public void setAngleMode(AngleUnit mode) {
        if (mode != this.angleMode) {
            this.angleMode = mode;
            this.notifyListeners(128L);
        }
    }

    public void setAutoRepeatMode(AutoRepeatMode mode) {
        if (mode != this.autoRepeatMode) {
            this.autoRepeatMode = mode;
            this.notifyListeners(16384L);
        }
    }

    public void setCalcMode(CalcMode calcMode) {
        if (calcMode != this.calcMode) {
            this.calcMode = calcMode;
            this.notifyListeners(2L);
        }
    }

    public void setCalcType(CalcType calcType) {
        if (calcType != this.calcType) {
            this.calcType = calcType;
            this.notifyListeners(1L);
        }
    }

    public void setDisplayDigits(int displayDigits) {
        // Any count other than 10 or 12, such as 11, is treated as 10.
        if (displayDigits != 10 && displayDigits != 12) {
            displayDigits = 10;
        }
        if (displayDigits != this.displayDigits) {
            this.displayDigits = displayDigits;
            this.beginBatch();
            // displayDigits is updated before these steps. A decimal engine is rebuilt so
            // engineDigits follows the new count, and the decimal places are checked against the
            // new limit. For example, going from 12 to 10 with places 10 gives min(10, 9) = 9,
            // which setDecimalPlaces then turns into -1.
            if (this.engine.radix == 10) {
                this.selectEngine(10);
            }
            this.setDecimalPlaces(Math.min(this.decimalPlaces, displayDigits - 1));
            this.endBatch();
        }
    }

    public void setDecimalPlaces(int decimalPlaces) {
        // -1 means automatic places (see getDecimalPlaces). The valid explicit range is 0 to
        // displayDigits - 2, so with 10 digits, 0 to 8 are kept and 9 becomes -1.
        if (decimalPlaces < 0 || decimalPlaces >= this.displayDigits - 1) {
            decimalPlaces = -1;
        }
        if (decimalPlaces != this.decimalPlaces) {
            this.decimalPlaces = decimalPlaces;
            this.notifyListeners(64L);
        }
    }

    public void setDecimalPoint(SeparatorChar decimalPoint) {
        // Every value other than COMMA, null included, becomes DOT.
        if (decimalPoint != SeparatorChar.COMMA) {
            decimalPoint = SeparatorChar.DOT;
        }
        if (decimalPoint != this.decimalPoint) {
            this.beginBatch();
            this.decimalPoint = decimalPoint;
            this.notifyListeners(512L);
            // Re-applying the current separator moves it off a point it now clashes with. The
            // batch merges bits 512 and 1024 into one notification.
            this.setDigitGroupingSeparator(this.digitGroupingSeparator);
            this.endBatch();
        }
    }

    public void setDigitGroupingSeparator(SeparatorChar digitGroupingSeparator) {
        // The separator may never equal the decimal point. A clashing value falls back to DOT, or
        // to COMMA when the point is itself DOT. For example, point DOT with separator DOT gives
        // COMMA.
        if (digitGroupingSeparator == this.decimalPoint) {
            digitGroupingSeparator = SeparatorChar.DOT;
            if (this.decimalPoint == digitGroupingSeparator) {
                digitGroupingSeparator = SeparatorChar.COMMA;
            }
        }
        if (digitGroupingSeparator != this.digitGroupingSeparator) {
            this.digitGroupingSeparator = digitGroupingSeparator;
            this.notifyListeners(1024L);
        }
    }

    public void setDigitGrouping(DigitGrouping digitGrouping) {
        if (digitGrouping != this.digitGrouping) {
            this.digitGrouping = digitGrouping;
            this.notifyListeners(2048L);
        }
    }

    public void setDisplayMode(DisplayMode displayMode) {
        if (displayMode != this.displayMode) {
            this.displayMode = displayMode;
            this.notifyListeners(256L);
        }
    }

    /**
     * No notification is sent for this option. It is only read by toValueFormat, where it limits
     * maxFractionChars.
     */
    public void setFractionCharsLimited(boolean fractionCharsLimited) {
        this.fractionCharsLimited = fractionCharsLimited;
    }

    public void setIntegerConvMode(IntegerConvMode integerConvMode) {
        if (integerConvMode != this.integerConvMode) {
            this.integerConvMode = integerConvMode;
            this.beginBatch();
            // The engine is rebuilt at its current radix so an IntegerEngine receives the new
            // mode. At radix 10 a new DecimalEngine is built, with no change in behaviour.
            this.selectEngine(this.engine.radix);
            this.notifyListeners(32768L);
            this.endBatch();
        }
    }

    public void setPreserveFractionStyle(boolean preserveFractionStyle) {
        if (preserveFractionStyle != this.preserveFractionStyle) {
            this.preserveFractionStyle = preserveFractionStyle;
            this.notifyListeners(4096L);
        }
    }

    public void setRadix(int radix) {
        // With radix modes off every request becomes 10. With them on, values other than 2, 8 and
        // 16 still end up on a decimal engine.
        if (!this.radixModesEnabled) {
            radix = 10;
        }
        if (radix != this.engine.radix) {
            this.beginBatch();
            this.selectEngine(radix);
            this.notifyListeners(16L);
            this.endBatch();
        }
    }

    public void setRadixModesEnabled(boolean radixModesEnabled) {
        if (radixModesEnabled != this.radixModesEnabled) {
            this.radixModesEnabled = radixModesEnabled;
            this.beginBatch();
            // The flag is stored before setRadix runs, so setRadix already sees the modes as off
            // and forces 10. Listeners get bits 8, 16 and possibly 32 together.
            if (!radixModesEnabled && this.engine.radix != 10) {
                this.setRadix(10);
            }
            this.notifyListeners(8L);
            this.endBatch();
        }
    }

    public void setRpnStyle(RpnStyle rpnStyle) {
        if (rpnStyle != this.rpnStyle) {
            this.rpnStyle = rpnStyle;
            this.notifyListeners(4L);
        }
    }

    public void setRpnUndoRestoreEntry(boolean rpnUndoRestoreEntry) {
        if (rpnUndoRestoreEntry != this.rpnUndoRestoreEntry) {
            this.rpnUndoRestoreEntry = rpnUndoRestoreEntry;
            this.notifyListeners(65536L);
        }
    }

    public void addListener(SettingsListener listener) {
        this.listeners.add(listener);
    }

    public AngleUnit getAngleMode() {
        return this.angleMode;
    }

    public AutoRepeatMode getAutoRepeatMode() {
        return this.autoRepeatMode;
    }

    public CalcType getCalcType() {
        return this.calcType;
    }

    public int getDisplayDigits() {
        return this.displayDigits;
    }

    public int getDecimalPlaces() {
        // Automatic places (-1) report displayDigits - 1, which is one more than any value
        // setDecimalPlaces keeps.
        if (this.decimalPlaces >= 0) {
            return this.decimalPlaces;
        }
        return this.displayDigits - 1;
    }

    @Keep
    public CalcFraction.FractionForm getDefaultFractionStyle() {
        return this.defaultFractionStyle;
    }

    @Keep
    public IntegerConvMode getIntegerConvMode() {
        return this.integerConvMode;
    }

    public SeparatorChar getDecimalPoint() {
        return this.decimalPoint;
    }

    public SeparatorChar getDigitGroupingSeparator() {
        return this.digitGroupingSeparator;
    }

    public DigitGrouping getDigitGrouping() {
        return this.digitGrouping;
    }

    public int getEngineDigits() {
        return this.engineDigits;
    }

    public ValueFormat toValueFormat() {
        // A new ValueFormat is built on each call, so the caller owns it and later setting changes
        // do not affect it.
        ValueFormat fmt = new ValueFormat();
        fmt.displayDigits = this.getEngineDigits();
        fmt.decimalPlaces = this.getDecimalPlaces();
        fmt.radix = this.getRadix();
        fmt.displayMode = this.getDisplayMode();
        fmt.integerMode = this.isIntegerMode();
        fmt.intRange = this.getIntRange();
        fmt.minInteger = this.getMinInteger();
        fmt.maxInteger = this.getMaxInteger();
        fmt.twosComplement = true;
        fmt.decimalPoint = this.getDecimalPoint().getChar();
        fmt.groupSeparator = this.getDigitGroupingSeparator().getChar();
        // Decimal radix uses the chosen grouping sizes. Integer radixes always group by 4.
        fmt.groupSizeFirst = this.engine.radix == 10 ? this.getDigitGrouping().first : 4;
        fmt.groupSizeOther = this.engine.radix == 10 ? this.getDigitGrouping().other : 4;
        // The index is min(engineDigits, table length) - 1, which stays inside the table when
        // engineDigits exceeds its size. The entry minus one becomes the fraction numerator limit.
        fmt.maxFractionNum = Rational.of(Combinatorics.POWERS_OF_TEN[Math.min(this.getEngineDigits(), Combinatorics.POWERS_OF_TEN.length) - 1] - 1L);
        fmt.maxFractionChars = this.isFractionCharsLimited() ? this.engineDigits : Integer.MAX_VALUE;
        return fmt;
    }

    public DisplayMode getDisplayMode() {
        return this.displayMode;
    }

    public CalcInt getIntRange() {
        Engine engine = this.engine;
        // This and the two getters below return null unless an IntegerEngine is active.
        if (engine instanceof IntegerEngine) {
            IntegerEngine integerEngine = (IntegerEngine)engine;
            return integerEngine.intRange;
        }
        return null;
    }

    public Engine getEngine() {
        return this.engine;
    }

    public CalcInt getMaxInteger() {
        Engine engine = this.engine;
        if (engine instanceof IntegerEngine) {
            IntegerEngine integerEngine = (IntegerEngine)engine;
            return integerEngine.maxInteger;
        }
        return null;
    }

    public CalcInt getMinInteger() {
        Engine engine = this.engine;
        if (engine instanceof IntegerEngine) {
            IntegerEngine integerEngine = (IntegerEngine)engine;
            return integerEngine.minInteger;
        }
        return null;
    }

    public int getRadix() {
        return this.engine.radix;
    }

    public RpnStyle getRpnStyle() {
        return this.rpnStyle;
    }

    @Keep
    public void setDefaultFractionStyle(CalcFraction.FractionForm defaultFractionStyle) {
        // The CalcFraction default is set even when the value is unchanged, so it always matches
        // the argument. Only a real change notifies bit 8192.
        CalcFraction.setDefaultStyle(defaultFractionStyle);
        if (defaultFractionStyle != this.defaultFractionStyle) {
            this.defaultFractionStyle = defaultFractionStyle;
            this.notifyListeners(8192L);
        }
    }

    public boolean isRpnUndoRestoreEntry() {
        return this.rpnUndoRestoreEntry;
    }

    public boolean isFractionCharsLimited() {
        return this.fractionCharsLimited;
    }

    public boolean isIntegerMode() {
        return this.engine instanceof IntegerEngine;
    }

    public boolean isPreserveFractionStyle() {
        return this.preserveFractionStyle;
    }

    public boolean isRadixModesEnabled() {
        return this.radixModesEnabled;
    }

    public void loadSettings(Store store, boolean loadDigitSetting) {
        // A single batch turns the whole load into one notification. The order matters.
        // radixModesEnabled comes before radix, since setRadix forces 10 while it is off. Display
        // digits come before places, which are checked against them. The decimal point comes
        // before the separator, which must differ from it.
        this.beginBatch();
        this.setCalcType(store.getEnum("calcType", this.calcType, CalcType.class));
        this.setRpnStyle(store.getEnum("rpnStyle", this.rpnStyle, RpnStyle.class));
        this.setCalcMode(store.getEnum("calcMode", this.calcMode, CalcMode.class));
        this.setRadixModesEnabled(store.getBoolean("radixModesEnabled", this.radixModesEnabled));
        this.setRadix(store.getIntChoice("radix", this.engine.radix, 2, 8, 10, 16));
        this.setIntegerConvMode(store.getEnum("integerConvMode", this.integerConvMode, IntegerConvMode.class));
        this.loadDisplayDigits(store, loadDigitSetting);
        // An automatic setting yields displayDigits - 1 as the fallback, and setDecimalPlaces
        // turns that back into -1.
        this.setDecimalPlaces(store.getInt("places", this.getDecimalPlaces()));
        this.setAngleMode(store.getEnum("angle", this.angleMode, AngleUnit.class));
        this.setDisplayMode(store.getEnum("display", this.getDisplayMode(), DisplayMode.class));
        this.setDecimalPoint(store.getEnum("decimalPoint", this.decimalPoint, SeparatorChar.class));
        this.setDigitGroupingSeparator(store.getEnum("digitGrouping", this.digitGroupingSeparator, SeparatorChar.class));
        this.setDigitGrouping(store.getEnum("digitGroupingMode", this.digitGrouping, DigitGrouping.class));
        // Both fraction options are reset to fixed values here rather than read from the store.
        this.setPreserveFractionStyle(false);
        this.setDefaultFractionStyle(CalcFraction.FractionForm.MIXED);
        // The auto-repeat mode is left unchanged when the key is absent. A stored boolean true
        // maps to ALWAYS_ENABLED and false to DOUBLE_PRESS.
        if (store.contains("autoRepeatMode")) {
            this.setAutoRepeatMode(store.getBoolean("autoRepeatMode", false) ? AutoRepeatMode.ALWAYS_ENABLED : AutoRepeatMode.DOUBLE_PRESS);
        }
        this.setRpnUndoRestoreEntry(store.getBoolean("rpnUndoRestoreEntry", false));
        this.endBatch();
    }
}
