/*
 * Ties the calculator together by owning the memory, history, mode manager, key states and
 * conversion data, plus one current evaluator that receives key presses, resets and state saving.
 * As a listener on the mode manager, a change carrying bit 1 swaps the evaluator to match the
 * calculator type, and other flagged changes refresh the view. The attached view and key handler
 * are kept here so each newly built evaluator is handed them.
 */
package uk.co.cylavik.engine;

import java.io.InputStream;

import uk.co.mironia.calculator.DebugLog;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.ChangeListener;
import uk.co.cylavik.calc.RpnStyle;
import uk.co.cylavik.calc.settings.SettingsStore;
import uk.co.cylavik.calc.xml.Constants;
import uk.co.cylavik.calc.xml.Conversions;
import uk.co.cylavik.calc.xml.RealCalcXml;
import uk.co.cylavik.math.Radix;

/** Top level interface of the calculator engine.
 *
 */
public class CalcEngine implements ChangeListener {
    
    final Memory memory = new Memory(10);
    
    final History history = new History();

    final Calculator modeManager;
    
    final KeyStateMap keyStates;

    private RealCalcXml defaultData;

    private RealCalcXml customData;

    private static boolean debug = false;

    private boolean enabled;

    private CalculatorEngine state;

    private CalculatorView view;

    private KeyHandler keyHandler;
    
    /**
     * The first evaluator is always a StandardEvaluator, whatever type the mode manager reports,
     * and only a later change with bit 1 replaces it. Precise radix handling is turned on exactly
     * when enabled is false.
     */
    public CalcEngine(boolean enabled) {
        this.defaultData = new RealCalcXml();
        this.enabled = enabled;
        Radix.setPrecise(!enabled);
        modeManager = new Calculator();
        keyStates = new KeyStateMap();
        state = new StandardEvaluator(this);
        modeManager.addListener(this);
    }
    
    public Calculator getModeManager() {
        return modeManager;
    }
    
    public CalculatorEngine getState() {
        return state;
    }

    public KeyStateMap getKeyStates() {
        return keyStates;
    }
    
    public CalcType getMode() {
        return modeManager.getCalcType();
    }
    
    /**
     * FRN and DMS follow the enabled flag. Display digits come from settings when given, otherwise
     * 12 when enabled and 10 when not. The RPN style is forced to USUE only when disabled and is
     * left alone otherwise.
     */
    public void configure(boolean theEnabled, SettingsStore settings) {
        enabled = theEnabled;
        keyStates.setStatus(Key.FRN, enabled ? KeyStatus.ENABLED : KeyStatus.DISABLED);
        keyStates.setStatus(Key.DMS, enabled ? KeyStatus.ENABLED : KeyStatus.DISABLED);
        if (settings != null) {
            modeManager.loadDisplayDigits(settings, enabled);
        } else {
            modeManager.setDisplayDigits(enabled ? 12 : 10);
        }
        if (!enabled)
            modeManager.setRpnStyle(RpnStyle.USUE);
    }        
    
    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Null detaches the observer and skips refresh, because refresh reads view.isStyled().
     */
    public void setView(CalculatorView value) {
        view = value;
        state.setObserver(value);
        if (value != null)
            refresh();
    }
    
    /**
     * Detaches only when the caller is the current view, so a stale view cannot clear a newer
     * one.
     */
    public void clearView(CalculatorView value) {
        if (value == view) setView(null);
    }
    
    public void setKeyHandler(KeyHandler value) {
        keyHandler = value;
        state.setKeyHandler(keyHandler);
    }
    
    public void clearKeyHandler(KeyHandler value) {
        if (value == keyHandler) setKeyHandler(null);
    }

    // ChangeListener interface.
    @Override
    public void onChange(long flags) {
        // A flag of 1 passes both tests, so the evaluator is rebuilt first and the view refreshed
        // after it; a flag of 0x4 passes neither.
        if ((flags & 1L) != 0L) {
            updateState();
        }
        // flags that need the view refreshed
        if ((flags & 0x20fbL) != 0L && view != null) {
            view.refresh();
        }
    }
    
    /**
     * Replaces the state only when its engine type differs from the mode, releasing the old one
     * first. The new state is given the current key handler and view so it renders to the same
     * views.
     */
    private void updateState() {
        CalcType newType = modeManager.getCalcType();
        if (state != null && state.getEngineType() != newType) {
            state.release();
            state = null;
        }
        if (state == null) {
            // Only RPN has its own evaluator, and every other type builds a StandardEvaluator.
            // Either the key handler or the view handed to it may be null.
            switch (newType) {
                case RPN:
                    state = new RpnKeyHandler(this);
                    state.setKeyHandler(keyHandler);
                    state.setObserver(view);
                    break;
                default:
                    state = new StandardEvaluator(this);
                    state.setKeyHandler(keyHandler);
                    state.setObserver(view);
                    break;
            }
        }
    }
    
    /**
     * Requires a non-null view. Without one, the isStyled() call throws.
     */
    public void refresh() {
        modeManager.setFractionCharsLimited(view.isStyled());
        state.updateModes();
    }
    
    /**
     * This calls refresh, so a view must already be set. configure runs after the mode settings
     * are restored and reloads the display digits from the same settings; then the current
     * evaluator redraws.
     */
    public void loadSettings(SettingsStore settings) {
        modeManager.restoreSettings(settings, enabled);
        refresh();        
        memory.load(settings);
        history.load(settings);
        configure(enabled, settings);
        state.updateDisplay();
    }
    
    public void saveSettings(SettingsStore settings) {
        modeManager.saveSettings(settings);
        memory.save(settings);
        history.save(settings);
    }
    
    /**
     * The saved state is read by whichever evaluator is current at call time.
     */
    public void loadState(SettingsStore settings) {
        state.restoreState(settings);
        
    }
    
    public void saveState(SettingsStore settings) {
        state.saveState(settings);
        
    }
    
    public void reset() {
        state.reset();
    }
    
    public void handleEvent(KeyState base, KeyState shift, boolean longClick) {
        state.handleKeyPress(base, shift, longClick);
    }
    
    public void handleKey(Key key) {
        state.pressKey(key);
    }

    /**
     * The new data replaces the default even when parsing reported errors; the errors are only
     * logged.
     */
    public void loadDefaultConversions(final InputStream input) {
        defaultData = new RealCalcXml(input);
        if (defaultData.getError() != null) {
            DebugLog.error("Errors in default conversion data:\n%s", defaultData.getError());
        }
    }
    
    /**
     * Loads like the default data, but getActiveData picks this data only while enabled.
     */
    public void loadCustomConversions(final InputStream input) {
        customData = new RealCalcXml(input);
        if (customData.getError() != null) {
            DebugLog.error("Errors in custom conversion data:\n%s", customData.getError());
        }
    }
    
    /**
     * After this, getActiveData returns the default data.
     */
    public void clearCustomConversions() {
        customData = null;
    }
    
    public RealCalcXml getDefaultData() {
        return defaultData;
    }

    public RealCalcXml getCustomData() {
        return customData;
    }

    /**
     * Both conditions must hold to use the custom data. For example, custom data loaded with
     * enabled false still gives the default data.
     */
    public RealCalcXml getActiveData() {
        return (customData == null || !isEnabled()) ? defaultData : customData;
    }
    
    public Conversions getActiveConversions() {
        return getActiveData().getConversions();
    }
    
    public Constants getActiveConstants() {
        return getActiveData().getConstants();
    }
    
    public static boolean isDebug() {
        return debug;
    }
}
