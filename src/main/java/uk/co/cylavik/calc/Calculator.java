/*
 * Holds a calculator's settings and the numeric engine built from them, and tells registered
 * listeners about each change with a bit mask of change flags. Changing the radix, the integer
 * conversion mode or the display digits replaces the engine through createEngine, which also sets
 * maxDigits. Setters that trigger other setters wrap the work in beginUpdate/endUpdate, so their
 * flags are ORed together and sent as one onChange call when the outermost update ends.
 * getSnapshot reads the current settings and engine into a new NumberFormat.
 */
package uk.co.cylavik.calc;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import uk.co.cylavik.angle.CalcInteger;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.angle.FractionForm;
import uk.co.cylavik.calc.engine.AngleMode;
import uk.co.cylavik.calc.engine.DecimalCalculator;
import uk.co.cylavik.calc.engine.FixedContext;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumericContext;
import uk.co.cylavik.calc.settings.SettingsStore;
import uk.co.cylavik.math.ArithmeticUtils;

public class Calculator {
	/**
	 * When true, getSnapshot caps maxLength at maxDigits; changing it notifies no listener.
	 */
	private boolean fractionCharsLimited;
	
	/**
	 * Replaced by createEngine; the radix is read from engine.radix rather than kept in its own
	 * field.
	 */
	private NumericContext engine;
	/**
	 * Iteration in notifyListeners runs over a snapshot, so listeners may add or remove listeners
	 * during onChange.
	 */
	private final List<ChangeListener> listeners = new CopyOnWriteArrayList<>();
	/**
	 * Nesting count of beginUpdate calls; while it is above zero, flags pile up in pendingChanges
	 * instead of being sent.
	 */
	private int batchDepth = 0;
	private long pendingChanges = 0;
	
	private CalcType calcType = CalcType.STD;
	private RpnStyle rpnStyle = RpnStyle.USUE;
	private boolean restoreEntryOnUndo = false;
	private boolean radixModesEnabled = false;
	private IntegerConvMode integerConvMode = IntegerConvMode.TRN;
	private int displayDigits = 10;
	/**
	 * Set only by createEngine: 12 for radix 2, 8 or 16, displayDigits for the decimal engine.
	 */
	private int maxDigits = 10;
	/**
	 * -1 means no explicit count, and getPlaces then reports displayDigits - 1.
	 */
	private int places = -1;
	private AngleMode angleMode = AngleMode.DEG;
	private DisplayMode displayMode = DisplayMode.STD;
	private Separator decimalPoint = Separator.DOT;
	private Separator digitGrouping = Separator.COMMA;
	private DigitGroupingMode digitGroupingMode = DigitGroupingMode.THREE;
	private boolean preserveFractionStyle = false;
	private FractionForm defaultFractionStyle = FractionForm.MIXED;
	private AutoRepeatMode autoRepeatMode = AutoRepeatMode.DOUBLE_PRESS;
	
	public Calculator() {
		// maxDigits already equals displayDigits here, so setMaxDigits sends no flag.
		createEngine(10);
	}
	
	public void setCalcType(CalcType value) {
		// Like the other setters, it assigns and notifies only on a real change, so repeating a
		// value fires nothing.
		if (value != calcType) {
			calcType = value;
			notifyListeners(1L);
		}
	}
	public CalcType getCalcType() {
		return calcType;
	}
	
	public void setRpnStyle(RpnStyle value) {
		if (value != rpnStyle) {
			rpnStyle = value;
			notifyListeners(2L);
		}
	}
	public RpnStyle getRpnStyle() {
		return rpnStyle;
	}
	
	public void setRestoreEntryOnUndo(boolean value) {
		if (value != restoreEntryOnUndo) {
			restoreEntryOnUndo = value;
			notifyListeners(32768L);
		}
	}
	public boolean isRestoreEntryOnUndo() {
		return restoreEntryOnUndo;
	}
	
	public void setRadixModesEnabled(boolean value) {
		if (value != radixModesEnabled) {
			radixModesEnabled = value;
			// Batched so the flags from a forced radix change reach listeners together with flag
			// 4; e.g. switching off at radix 16 with 10 display digits sends 4|8|16 = 28 in one
			// call.
			beginUpdate();
			if (!value && engine.radix != 10) {
				setRadix(10);
			}
			notifyListeners(4L);
			endUpdate();
		}
	}
	public boolean isRadixModesEnabled() {
		return radixModesEnabled;
	}
	
	public void setRadix(int value) {
		// Only radix 10 is accepted while radix modes are off.
		if (!radixModesEnabled) value = 10;
		if (value != engine.radix) {
			beginUpdate();
			// createEngine may send flag 16 through setMaxDigits, and that flag joins this batch;
			// radixes other than 2, 8 and 16 get the decimal engine.
			createEngine(value);
			notifyListeners(8L);
			endUpdate();
		}
	}
	public int getRadix() {
		return engine.radix;
	}
	
	public void setIntegerConvMode(IntegerConvMode value) {
		if (value != integerConvMode) {
			integerConvMode = value;
			beginUpdate();
			// Rebuilds the engine at the same radix so that a FixedContext is built with the new
			// mode; the decimal engine is rebuilt too, though it is not given the mode.
			createEngine(engine.radix);
			notifyListeners(16384L);
			endUpdate();
		}
	}
	public IntegerConvMode getIntegerConvMode() {
		return integerConvMode;
	}
	
	public void setDisplayDigits(int value) {
		// Any value other than 10 or 12 becomes 10.
		if (value != 10 && value != 12) {
			value = 10;
		}
		if (value != displayDigits) {
			displayDigits = value;
			beginUpdate();
			// Only the decimal engine's maxDigits follows displayDigits; integer radixes keep 12.
			if (engine.radix == 10) {
				createEngine(10);
			}
			// Keeps places valid for the new width: going from 12 to 10 digits with places 10
			// gives min(10, 9) = 9, which setPlaces then turns into -1 because 9 >= 10 - 1.
			setPlaces(Math.min(places, value - 1));
			endUpdate();
		}
	}
	public int getDisplayDigits() {
		return displayDigits;
	}
	
	public void setPlaces(int value) {
		// Accepted range is 0 to displayDigits - 2; with 10 digits, 0..8 are stored and anything
		// else becomes -1.
		if (value < 0 || value >= displayDigits - 1) {
			value = -1;
		}
		if (value != places) {
			places = value;
			notifyListeners(32L);
		}
	}
	public int getPlaces() {
		// -1 reports the full fraction width, e.g. 9 with 10 display digits.
		return places >= 0 ? places : (displayDigits - 1);
	}
	
	public void setAngleMode(AngleMode value) {
		if (value != angleMode) {
			angleMode = value;
			notifyListeners(64L);
		}
	}
	public AngleMode getAngleMode() {
		return angleMode;
	}
	
	public void setDisplayMode(DisplayMode value) {
		if (value != displayMode) {
			displayMode = value;
			notifyListeners(128L);
		}
	}
	public DisplayMode getDisplayMode() {
		return displayMode;
	}
	
	public void setDecimalPoint(Separator value) {
		// Only COMMA or DOT are allowed as the decimal point; SPACE and NONE become DOT.
		if (value != Separator.COMMA) value = Separator.DOT;
		if (value != decimalPoint) {
			beginUpdate();
			decimalPoint = value;
			notifyListeners(256L);
			// Runs the grouping setter again so grouping moves off the new decimal point;
			// switching to COMMA while grouping is COMMA makes grouping DOT and sends 256|512
			// together.
			setDigitGrouping(digitGrouping);
			endUpdate();
		}
	}
	public Separator getDecimalPoint() {
		return decimalPoint;
	}
	
	public void setDigitGrouping(Separator value) {
		// Grouping may never equal the decimal point; it flips to the other of DOT and COMMA,
		// while SPACE and NONE pass through.
		if (value == decimalPoint) {
			 value = decimalPoint == Separator.DOT ? Separator.COMMA : Separator.DOT;
		}
		if (value != digitGrouping) {
			digitGrouping = value;
			notifyListeners(512L);
		}
	}
	public Separator getDigitGrouping() {
		return digitGrouping;
	}
	
	public void setDigitGroupingMode(DigitGroupingMode value) {
		if (value != digitGroupingMode) {
			digitGroupingMode = value;
			notifyListeners(1024L);
		}
	}
	public DigitGroupingMode getDigitGroupingMode() {
		return digitGroupingMode;
	}
	
	public void setPreserveFractionStyle(boolean value) {
		if (value != preserveFractionStyle) {
			preserveFractionStyle = value;
			notifyListeners(2048L);
		}
	}
	public boolean isPreserveFractionStyle() {
		return preserveFractionStyle;
	}
	
	public void setDefaultFractionStyle(FractionForm value) {
		// Pushed to Fraction's default on every call, even when the stored value is unchanged.
		Fraction.setDefaultForm(value);
		if (value != defaultFractionStyle) {
			defaultFractionStyle = value;
			notifyListeners(4096L);
		}
	}
	
	public void setAutoRepeatMode(AutoRepeatMode value) {
		if (value != autoRepeatMode) {
			autoRepeatMode = value;
			notifyListeners(8192L);
		}
	}
	public AutoRepeatMode getAutoRepeatMode() {
		return autoRepeatMode;
	}
	
	public NumericContext getEngine() {
		return engine;
	}
	
	/**
	 * Builds a new object on each call, so a listener must call it again to see later changes.
	 */
	public NumberFormat getSnapshot() {
		NumberFormat format = new NumberFormat();
		format.precision = getMaxDigits();
		format.decimalPlaces = getPlaces();
		format.radix = engine.radix;
		format.notation = getDisplayMode();
		format.integerMode = isIntegerEngine();
		format.modulus = getModulus();
		format.minInteger = getMinInteger();
		format.maxInteger = getMaxInteger();
		format.twosComplement = true;
		format.decimalSeparator = getDecimalPoint().getSymbol();
		format.groupSeparator = getDigitGrouping().getSymbol();
		// Non-decimal radixes group in fours whatever the grouping mode.
		format.firstGroupSize = engine.radix == 10 ? getDigitGroupingMode().firstGroupSize : 4;
		format.groupSize = engine.radix == 10 ? getDigitGroupingMode().laterGroupSize : 4;
				
		// Clamped to the table length so the index stays in bounds; with maxDigits 10 it reads
		// entry 9 and subtracts one.
		int maxNines = Math.min(getMaxDigits(), ArithmeticUtils.POWERS_OF_TEN.length);
		format.maxFractionNum = ArithmeticUtils.POWERS_OF_TEN[maxNines - 1] - 1;
		format.maxLength = isFractionCharsLimited() ? maxDigits : Integer.MAX_VALUE;
		return format;
	}
	
	/**
	 * Only createEngine calls this, sending flag 16 when the value changes.
	 */
	private void setMaxDigits(int value) {
		if (value != maxDigits) {
			maxDigits = value;
			notifyListeners(16L);
		}
	}
	public int getMaxDigits() {
		return maxDigits;
	}
	
	public boolean isIntegerEngine() {
		// Only radix 2, 8 and 16 create a FixedContext, so this is false at radix 10.
		return engine instanceof FixedContext;
	}
	
	public CalcInteger getModulus() {
		// With the decimal engine, this and the two min/max getters return null, and getSnapshot
		// copies those nulls.
		return engine instanceof FixedContext ? ((FixedContext)engine).modulus : null;
	}
	
	public CalcInteger getMinInteger() {
		return engine instanceof FixedContext ? ((FixedContext)engine).minValue : null;
	}
	
	public CalcInteger getMaxInteger() {
		return engine instanceof FixedContext ? ((FixedContext)engine).maxValue : null;
	}
	
	public void setFractionCharsLimited(boolean value) {
		fractionCharsLimited = value;
	}
	public boolean isFractionCharsLimited() {
		return fractionCharsLimited;
	}
	
	public void saveSettings(SettingsStore settings) {
	    // Writes six keys; restoreSettings reads more keys than these and names some of them
	    // differently.
	    settings.put("radix", engine.radix);
	    settings.put("display", displayMode);
	    settings.put("places", places);
	    settings.put("angle", angleMode);
	    settings.put("preserve-fraction-style", preserveFractionStyle);
	    settings.put("default-fraction-style", defaultFractionStyle);
	 }
	
	public void restoreSettings(SettingsStore settings, boolean loadDigitSetting) {
		// One batch: flags from every setting the load changes are ORed and sent in a single
		// onChange at endUpdate.
		beginUpdate();
		setCalcType((CalcType) settings.get("calcType", calcType, CalcType.class));
        setRpnStyle((RpnStyle) settings.get("rpnStyle", rpnStyle, RpnStyle.class));
        // Must precede setRadix, which forces 10 while radix modes are off; the other order would
        // lose a stored radix of 16.
        setRadixModesEnabled(settings.get("radixModesEnabled", radixModesEnabled));
        setRadix(settings.getOneOf("radix", engine.radix, new int[] {2, 8, 10, 16}));
		// After the radix so that the rebuilt engine uses the restored radix.
		setIntegerConvMode((IntegerConvMode) settings.get("integerConvMode", integerConvMode, IntegerConvMode.class));
		// Before setPlaces so that places are checked against the restored displayDigits.
		loadDisplayDigits(settings, loadDigitSetting);
	    setPlaces(settings.get("places", getPlaces()));
	    setAngleMode((AngleMode) settings.get("angle", angleMode, AngleMode.class));
	    setDisplayMode((DisplayMode) settings.get("display", getDisplayMode(), DisplayMode.class));
	    // Decimal point before grouping, so grouping is resolved against the restored point.
	    setDecimalPoint((Separator) settings.get("decimalPoint", decimalPoint, Separator.class));
	    setDigitGrouping((Separator) settings.get("digitGrouping", digitGrouping, Separator.class));
	    setDigitGroupingMode((DigitGroupingMode) settings.get("digitGroupingMode", digitGroupingMode, DigitGroupingMode.class));
	    // Both fraction settings get fixed values here rather than stored ones.
	    setPreserveFractionStyle(false);
	    setDefaultFractionStyle(FractionForm.MIXED);
	    if (settings.contains("autoRepeatMode")) {
		    // Stored as a boolean: true selects ALWAYS_ENABLED, false selects DOUBLE_PRESS; if the
		    // key is absent, the mode is left unchanged.
		    setAutoRepeatMode(settings.get("autoRepeatMode", false) ? AutoRepeatMode.ALWAYS_ENABLED : AutoRepeatMode.DOUBLE_PRESS);
	    }
	    setRestoreEntryOnUndo(settings.get("rpnUndoRestoreEntry", false));
	    endUpdate();
	}
	
	public void loadDisplayDigits(SettingsStore settings, boolean loadDigitSetting) {
		if (loadDigitSetting) {
	    	// Passes 12 as the default, and only 10 or 12 are permitted.
	    	setDisplayDigits(settings.getOneOf("displayDigits", 12, new int[] {10, 12}));
	    }
	    else {
	    	// Without the digit setting, the width is forced to 10.
	    	setDisplayDigits(10);
	    }
	}
	
	public void addListener(ChangeListener listener) {
		listeners.add(listener);
	}
	
	public void removeListener(ChangeListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Each call must be paired with endUpdate; nested pairs are allowed.
	 */
	private void beginUpdate() {
		++batchDepth;
	}
	
	private void endUpdate() {
		--batchDepth;
		// Only the outermost endUpdate sends, and it sends even when pendingChanges is 0, so
		// listeners can receive onChange(0).
		if (batchDepth == 0) {
			notifyListeners(pendingChanges);
			// Reset after sending; a setter called from onChange runs at depth 0 and notifies
			// directly.
			pendingChanges = 0;
		}
	}

	// Change flags are collected while an update is in progress and sent when it ends
	private void notifyListeners(long flags) {
		if (batchDepth > 0) {
			pendingChanges |= flags;
		}
		else {
			for (ChangeListener listener : listeners) {
				// Skips listeners removed earlier in this same loop, which the snapshot would
				// otherwise still reach.
				if (listeners.contains(listener)) {
					listener.onChange(flags);
				}
			}
		}
	}
	
	private void createEngine(int radix) {
		switch (radix) {
		case 2:
			engine = new FixedContext(2, 12, true, integerConvMode);
			setMaxDigits(12);
			break;
		case 8:
			engine = new FixedContext(8, 36, true, integerConvMode);
			setMaxDigits(12);
			break;
		case 16:
			engine = new FixedContext(16, 48, true, integerConvMode);
			setMaxDigits(12);
			break;
		default:
			engine = new DecimalCalculator(10);
			setMaxDigits(displayDigits);
			break;
		}
	}
}
