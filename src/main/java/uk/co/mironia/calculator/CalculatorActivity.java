/*
 * Runs the calculator screen that concrete subclasses extend. It builds one calculation engine,
 * display and pair of keypads, sends hardware keys and keypad keys to the engine, and saves
 * settings and engine state to private shared preferences. onCreate must run its steps in order:
 * settings, version check, the start intent or saved bundle, migration, layout, engine,
 * preferences, state, and finally widget extras. The engine is handed to the next instance on a
 * configuration change, so it outlives the views that attach to it. Dialogs come from two paths:
 * framework-managed list and help dialogs that onPrepareDialog refills with fresh adapters, and a
 * startup queue of about, upgrade and plus dialogs that runs from onResume until finishDialogQueue
 * records the current version.
 */
package uk.co.mironia.calculator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.adapter.ConstantListAdapter;
import uk.co.mironia.calculator.adapter.ConstantPickerAdapter;
import uk.co.mironia.calculator.adapter.ConversionGroupAdapter;
import uk.co.mironia.calculator.adapter.ConversionItemAdapter;
import uk.co.mironia.calculator.adapter.HelpPageAdapter;
import uk.co.mironia.calculator.adapter.HistoryAdapter;
import uk.co.mironia.calculator.adapter.MemoryAdapter;
import uk.co.mironia.calculator.adapter.PrecisionAdapter;
import uk.co.mironia.calculator.adapter.StackAdapter;
import uk.co.mironia.calculator.compat.DragCallback;
import uk.co.mironia.calculator.compat.DragFlags;
import uk.co.mironia.calculator.compat.PopupMenuHost;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.mironia.calculator.dialog.AlertDialogs;
import uk.co.mironia.calculator.dialog.BaseDialog;
import uk.co.mironia.calculator.dialog.ClipboardAdapter;
import uk.co.mironia.calculator.dialog.FoundPlusDialog;
import uk.co.mironia.calculator.dialog.HelpDialog;
import uk.co.mironia.calculator.dialog.ListDialog;
import uk.co.mironia.calculator.dialog.RichTextDialog;
import uk.co.mironia.calculator.dialog.RichTextList;
import uk.co.mironia.calculator.display.DisplayView;
import uk.co.mironia.calculator.keypad.ButtonFeedback;
import uk.co.mironia.calculator.keypad.Keypad;
import uk.co.mironia.calculator.settings.BundleSettings;
import uk.co.mironia.calculator.settings.PrefsSettings;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.CalculatorEngine;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.engine.KeyHandler;
import uk.co.cylavik.engine.KeyStatus;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.ChangeListener;
import uk.co.cylavik.calc.DigitGroupingMode;
import uk.co.cylavik.calc.Separator;
import uk.co.cylavik.calc.settings.SettingsStore;
import uk.co.cylavik.angle.CalcValue;

/**
 * Subclasses supply refreshViews, getPlusPackage, createDragFlags and getStoreLinks, and may
 * override isScientific, hasTitleBar and isDialogLayout to turn on scientific behaviour or the
 * compact dialog layout.
 */
public abstract class CalculatorActivity extends Activity
		implements CalcLayoutSizeListener, KeyHandler, ChangeListener
{

	/**
	 * Returning true turns on drag handling, the state tag and the license dialogs.
	 */
	public boolean isScientific()
	{
		return false;
	}

	public boolean hasTitleBar()
	{
		return false;
	}

	/**
	 * True only in scientific mode, and then either while the startup dialog queue is still
	 * running or when stateTag is TAG_FULL or TAG_NULL. For example, a scientific activity with
	 * dialogsDone true and stateTag TAG_LICENSE gives false. The answer can change once
	 * finishDialogQueue runs, so callers read it each time instead of caching it.
	 */
	public boolean isFullMode()
	{
		return isScientific() && (!dialogsDone || stateTag == TAG_FULL || stateTag == TAG_NULL);
	}

	/**
	 * Reports the active flag that savedState took from the saved bundle or the start intent.
	 */
	public boolean isSavedActive()
	{
		return savedState.active;
	}

	/**
	 * Placeholder until onCreate reads the real name and code from the package manager.
	 */
	protected String versionName = "1.0.0";

	protected int versionCode = 1;

	protected SettingsStore settings;

	/**
	 * Set once, on the first loadPreferences that finds no stored value, and then kept in
	 * settings.
	 */
	private long firstRunTime = 0;

	private int lastVersionCode = 0;

	/**
	 * Time of the last about or upgrade prompt, which spaces non-scientific upgrade prompts four
	 * weeks apart.
	 */
	private long lastUpgradeTime = 0;

	private final SavedState savedState = new SavedState();

	/**
	 * Begins as TAG_NULL and is only restored from a saved bundle in scientific mode. isFullMode
	 * and checkLicense both depend on it, and it is written back only when it is not TAG_NULL.
	 */
	private int stateTag = TAG_NULL;

	/**
	 * Keeps the license dialog to at most one showing per activity state; it survives recreation
	 * through the saved bundle.
	 */
	private boolean licenseNotified = false;

	protected CalcLayout calcLayout;

	public DisplayView display;

	/**
	 * Both keypads get the same settings, and every mapped hardware key flashes on both of them.
	 */
	public Keypad keypad1, keypad2;

	protected KeyboardTheme theme = KeyboardTheme.DEFAULT;

	protected boolean keepScreenOn = false;

	/**
	 * Kept between 0 and 3 by loadPreferences; applyOrientation turns each value into an
	 * orientation request.
	 */
	protected int forceOrientation = 0;

	/**
	 * fullScreen applies in portrait and fullScreenPlus in landscape; fullScreenActive holds what
	 * updateWindowFlags last applied, and dialogs are built with it.
	 */
	protected boolean fullScreen = false;

	protected boolean fullScreenPlus = false;

	protected boolean fullScreenActive = false;

	protected BaseKeyMap keyMap;

	/**
	 * When non-null it is passed to each BaseDialog in onPrepareDialog so the dialog can restore
	 * its data.
	 */
	protected Bundle dialogState;

	/**
	 * Set only by finishDialogQueue; it is reset at the start of onCreate and then restored from
	 * the saved bundle if there is one.
	 */
	protected boolean dialogsDone = false;

	/**
	 * Startup dialog ids, with the head being the one shown. Null means the queue has not been
	 * built yet. It is saved in the bundle while dialogsDone is false.
	 */
	ArrayList<Integer> pendingDialogs;

	public boolean isDialogLayout()
	{
		return false;
	}

	public boolean canDrag()
	{
		// The ternary binds last, so all three tests must pass before dragFlags is asked.
		// dragFlags exists only in scientific mode, so other modes always get false.
		return !isDialogLayout() && isFullMode() && dragFlags != null ? dragFlags.isDragEnabled() : false;
	}

	public boolean isMultiWindow()
	{
		return !isDialogLayout() && isFullMode() && dragFlags != null ? dragFlags.isDropEnabled() : false;
	}

	protected CalcEngine calcEngine;

	public CalcEngine getEngine()
	{
		return calcEngine;
	}

	public CalculatorEngine getCalculatorState()
	{
		return calcEngine.getState();
	}
	
	public KeyboardTheme getKeyboardTheme()
	{
		return theme;
	}

	/**
	 * Creates or reuses the engine, wires every view to it, and loads preferences and state in the
	 * order that later steps depend on.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Cleared here first and restored from the bundle further down, so a fresh launch always
		// starts the startup queue.
		dialogsDone = false;
		VersionCompat.init(this);
		settings = getSettings();
		try
		{
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			versionCode = pInfo.versionCode;
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			DebugLog.error(e, "Error getting package information");
			// If the package lookup fails, onCreate stops here and none of the view or engine
			// setup below runs.
			return;
		}
		// Only a fresh launch applies the start intent, because that step can wipe all stored
		// settings. A recreated activity takes its saved state from the bundle instead.
		if (savedInstanceState != null)
		{
			savedState.restoreFromBundle(savedInstanceState);
		}
		else
		{
			applyStartIntent(getIntent());
		}
		lastVersionCode = readLastVersionCode();
		// Migration runs on any difference in version code, either newer or older, including a
		// stored value of 0.
		if (lastVersionCode != versionCode)
		{
			migratePreferences();
		}
		// Android needs window features requested before setContentView, so the title bar is
		// removed here on anything but the tablet UI.
		if (!VersionCompat.isTabletUi())
		{
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		if (isDialogLayout())
		{
			setContentView(R.layout.main_dialog);
		}
		else
		{
			setContentView(R.layout.main);
		}
		// The display and both keypads are taken from the root layout, which also reports size
		// changes back to this activity.
		calcLayout = (CalcLayout)findViewById(R.id.root);
		display = calcLayout.getCalcDisplay();
		keypad1 = calcLayout.getKeypad1();
		keypad2 = calcLayout.getKeypad2();
		calcLayout.setCalcLayoutSizeListener(this);
		calcLayout.setFocusable(true);
		calcLayout.requestFocus();
		keyMap = isScientific() ? new ScientificKeyLayout() : new KeyLayouts();
		// After a configuration change the previous instance's engine arrives here, with its state
		// still in memory. Otherwise a new engine is built and initializing is set, which tells
		// loadPreferences to load engine settings and custom conversions.
		Object conf = getLastNonConfigurationInstance();
		boolean initializing = false;
		if (conf instanceof CalcEngine)
		{
			calcEngine = (CalcEngine)conf;
		}
		else
		{
			// New engine, loaded with the default data
			calcEngine = new CalcEngine(isFullMode());
			try
			{
				// A missing default data resource is only logged, so the engine starts with no
				// default conversions.
				calcEngine.loadDefaultConversions(getResources().openRawResource(R.raw.data));
			}
			catch (Resources.NotFoundException e)
			{
				DebugLog.error("Default data.xml resource not found!");
			}
			initializing = true;
		}
		// Each of these registrations is undone in onDestroy, so a retained engine never points
		// back at a destroyed activity.
		calcEngine.getModeManager().addListener(this);
		display.setEngine(calcEngine);
		keypad1.attach(calcEngine, keyMap);
		keypad2.attach(calcEngine, keyMap);
		calcEngine.setKeyHandler(this);
		display.setOnClickListener(clickListener);
		display.setOnLongClickListener(longClickListener);
		if (isScientific())
		{
			VersionCompat.setDragCallback(calcLayout, dragCallback);
			dragFlags = createDragFlags();
		}
		if (isScientific())
		{
			// The state tag and notified flag are in the bundle only if they were saved while the
			// tag was set, so otherwise the tag stays TAG_NULL and the onSettingsLoaded hook runs.
			if (savedInstanceState != null)
			{
				stateTag = savedInstanceState.getInt(KEY_STATE, TAG_NULL);
				licenseNotified = savedInstanceState.getBoolean(KEY_NOTIFIED, false);
			}
			if (stateTag == TAG_NULL)
			{
				onSettingsLoaded(false);
			}
		}
		if (savedInstanceState != null)
		{
			dialogsDone = savedInstanceState.getBoolean(KEY_DIALOGDONE, false);
			// The queue can come back as null, for example when it was saved after finishing;
			// queueStartupDialogs then rebuilds it unless dialogsDone is true.
			pendingDialogs = savedInstanceState.getIntegerArrayList(KEY_DLGQUEUE);
		}
		// Preferences load first. State then comes from the saved bundle, or on a fresh launch
		// from the separate state preferences, unless persistence is turned off or this is the
		// dialog layout.
		loadPreferences(initializing);
		if (savedInstanceState != null)
		{
			loadState(new BundleSettings(savedInstanceState));
		}
		else if (!isDialogLayout() && settings.getBoolean("statePersist", true))
		{
			loadState(getStateSettings());
		}
		// After a version change the engine is reset once all state has been loaded.
		if (versionCode != lastVersionCode)
		{
			calcEngine.reset();
		}
		// This runs after all state is loaded, so a widget's state or value overrides it. A
		// recreated activity keeps its saved state, as the widget's extras were already applied.
		if (savedInstanceState == null)
		{
			handleWidgetIntent(getIntent());
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		// A widget can send a value or a state bundle to a running activity; this handles it the
		// same way a fresh launch does.
		handleWidgetIntent(intent);
	}

	/**
	 * A full state bundle is applied only if it matches this engine, and then the value extra is
	 * ignored. Otherwise a value extra is shown as the answer unless it is an error.
	 */
	private void handleWidgetIntent(Intent intent)
	{
		CalculatorEngine calc = calcEngine.getState();
		Bundle b = intent.getBundleExtra(EXTRA_WIDGETSTATE);
		if (b != null)
		{
			BundleSettings bs = new BundleSettings(b);
			// The bundle is used only when the engine accepts it as its own kind of state.
			// Otherwise the code goes on to the plain value extra.
			if (calc.isSameEngine(bs))
			{
				DebugLog.debug("Received state from widget");
				calcEngine.getState().restoreState(bs);
				return;
			}
		}
		String value = intent.getStringExtra(EXTRA_WIDGETVALUE);
		if (value != null)
		{
			// The value string is parsed, and a result that is an error is dropped without
			// changing the display.
			CalcValue answer = CalcValue.fromString(value);
			DebugLog.debug("Received value from widget: %s", answer);
			if (!answer.isError())
			{
				calcEngine.getState().showAnswer(answer);
			}
		}
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// stopped gates onBackPressed.
		stopped = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		paused = false;
		// Marks this activity as current, prepares any dialogs that were created without being
		// prepared, and then starts or resumes the startup queue.
		WindowTracker.setCurrentActivity(this);
		restorePendingDialogs();
		queueStartupDialogs();
	}

	protected void finishDialogQueue()
	{
		// Storing versionCode here means the about dialog and migration do not repeat on the next
		// launch. The license check runs only once a state tag is set.
		dialogsDone = true;
		pendingDialogs = null;
		settings.putInt("lastVersionCode", versionCode);
		settings.commit();
		if (stateTag != TAG_NULL)
		{
			checkLicense();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// The preferences screen was opened with REQCODE_PREFS. Reloading with initializing true
		// also reloads engine settings and custom conversions before the views are refreshed.
		if (requestCode == REQCODE_PREFS)
		{
			loadPreferences(true);
			refreshViews();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (!isDialogLayout())
		{
			// The dialog layout never writes preferences or state.
			savePreferences();
		}
		WindowTracker.setCurrentActivity(null);
		paused = true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Engine state goes into the bundle as well as the preferences, so a recreated activity
		// restores from the bundle.
		calcEngine.saveState(new BundleSettings(outState));
		if (isScientific() && stateTag != TAG_NULL)
		{
			outState.putInt(KEY_STATE, stateTag);
			outState.putBoolean(KEY_NOTIFIED, licenseNotified);
		}
		outState.putBoolean(KEY_DIALOGDONE, dialogsDone);
		// The queue is saved only while it is unfinished; a finished queue is marked by the
		// dialogsDone flag alone.
		if (!dialogsDone)
		{
			outState.putIntegerArrayList(KEY_DLGQUEUE, pendingDialogs);
		}
		savedState.saveToBundle(outState);
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		stopped = true;
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// The next instance receives this exact engine, which is why onDestroy detaches only this
		// activity's views, mode listener and key handler.
		return calcEngine;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The retained engine may outlive this instance, so views, mode listener and key handler
		// are detached from it here.
		display.detach();
		keypad1.detach();
		keypad2.detach();
		calcEngine.getModeManager().removeListener(this);
		calcEngine.clearKeyHandler(this);
		// The cache is emptied before dismissing so nothing re-prepares these dialogs.
		// dismissCurrentDialog removes the queue listener first, so this dismissal does not show
		// the next queued dialog.
		dialogCache.clear();
		dismissCurrentDialog();
		destroyed = true;
	}

	/**
	 * Both start true because the activity has not yet started or resumed.
	 */
	protected boolean paused = true, stopped = true, destroyed = false;

	@Override
	public void onBackPressed()
	{
		// super is not called, so back just finishes the activity, and only while it is started.
		if (!stopped)
		{
			finish();
		}
	}

	/**
	 * Built lazily from the mode manager and discarded on matching mode changes.
	 */
	private KeyMapper keyMapper = null;

	@Override
	public void onChange(long changes)
	{
		// When a change overlaps the mask, the mapper is dropped so the next key event builds it
		// again from the current modes.
		if ((changes & 0xbL) != 0)
		{
			keyMapper = null;
		}
	}

	private KeyMapper getKeyMapper()
	{
		if (keyMapper == null)
		{
			keyMapper = new KeyMapper(calcEngine.getModeManager());
		}
		return keyMapper;
	}

	/**
	 * Key down is never consumed; the calculator acts on key up. Navigation keys make the layout
	 * unfocusable, so focus can move to other views, and they hide key help. Mapped keys pull
	 * focus back. Enter and modifier keys are left alone.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (isNavigationKey(keyCode))
		{
			calcLayout.setFocusable(false);
			calcLayout.showKeyHelp(null);
		}
		else if (keyCode != KeyEvent.KEYCODE_ENTER && !KeyEvent.isModifierKey(keyCode))
		{
			// Try to map key event to calc button
			Key key = getKeyMapper().buttonForKeyEvent(keyCode, event.getMetaState(),
					event.getDeviceId());
			if (key != null)
			{
				calcLayout.setFocusable(true);
				calcLayout.requestFocus();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Keys can arrive before the engine exists, so they fall through to the default handling
		// until it does.
		if (calcEngine != null)
		{
			Key key = getKeyMapper().buttonForKeyEvent(keyCode, event.getMetaState(),
					event.getDeviceId());
			if (key != null)
			{
				calcLayout.setFocusable(true);
				calcLayout.requestFocus();
				// The keyboard help key shows the key mapping. Every other mapped key goes to the
				// engine and flashes on both keypads. Either way the event is consumed.
				if (key == Key.KB_HELP)
				{
					calcLayout.showKeyHelp(getKeyMapper());
				}
				else
				{
					calcLayout.showKeyHelp(null);
					calcEngine.handleKey(key);
					keypad1.flashKey(key);
					keypad2.flashKey(key);
				}
				return true;
			}
		}
		return super.onKeyUp(keyCode, event);
	}

	private boolean isNavigationKey(int keyCode)
	{
		switch (keyCode)
		{
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_TAB:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Lazily wraps the private settings preferences; onCreate calls this before migration so
	 * migratePreferences has a store to write into.
	 */
	public SettingsStore getSettings()
	{
		if (settings == null)
		{
			settings = new PrefsSettings(getSharedPreferences("settings", MODE_PRIVATE));
		}
		return settings;
	}

	/**
	 * Engine state is kept in its own preferences file, apart from settings, so applyStartIntent
	 * can clear it separately. Each call returns a new wrapper.
	 */
	public SettingsStore getStateSettings()
	{
		return new PrefsSettings(getSharedPreferences("state", MODE_PRIVATE));
	}

	/**
	 * Same file that openDataWriter writes and loadPreferences reads as custom conversions.
	 */
	protected File getDataFile()
	{
		return getFileStreamPath("data.xml");
	}

	private OutputStreamWriter openDataWriter() throws FileNotFoundException, UnsupportedEncodingException
	{
		// Mode 0 is MODE_PRIVATE, so the file is replaced rather than appended to; the text is
		// encoded as UTF-8.
		return new OutputStreamWriter(openFileOutput("data.xml", 0), "UTF-8");
	}

	private int readLastVersionCode()
	{
		// 0 means no record. In that case the default shared preferences, where older versions
		// kept the key, are checked.
		int version = getSettings().getInt("lastVersionCode", 0);
		if (version == 0)
		{
			// Fall back to the default shared preferences used by older versions
			PrefsSettings old = new PrefsSettings(PreferenceManager.getDefaultSharedPreferences(this));
			version = old.getInt("lastVersionCode", 0);
		}
		return version;
	}

	/**
	 * Each step converts an old key only when its new key is missing, and then removes the old
	 * keys, so running it again changes nothing.
	 */
	private void migratePreferences()
	{
		// Move settings out of the default shared preferences
		SettingsStore old = new PrefsSettings(PreferenceManager.getDefaultSharedPreferences(this));
		if (old.contains("lastVersionCode"))
		{
			// Settings are cleared first, so the copy from the default preferences replaces them
			// entirely, and the default store is emptied afterwards.
			settings.clear();
			settings.putAll(old.getAll());
			settings.commit();
			old.clear();
			old.commit();
		}
		// Check for rpnMode
		if (!settings.contains("calcType") && settings.contains("rpnMode"))
		{
			CalcType mode = settings.getBoolean("rpnMode", false) ? CalcType.RPN : CalcType.STD;
			settings.put("calcType", mode);
		}
		settings.remove("rpnMode");
		// Check for feedback length
		if (!settings.contains("button-feedback"))
		{
			ButtonFeedback feedback = new ButtonFeedback();
			if (settings.contains("feedbackLength"))
			{
				// A stored feedbackLength in milliseconds takes precedence. Otherwise the old
				// feedback boolean becomes 10 ms when true and 0 when false. With neither,
				// ButtonFeedback defaults are saved.
				feedback.vibrateMillis = settings.getInt("feedbackLength", feedback.vibrateMillis);
			}
			else if (settings.contains("feedback"))
			{
				feedback.vibrateMillis = settings.getBoolean("feedback", true) ? 10 : 0;
			}
			feedback.save(settings, "button-feedback");
		}
		settings.remove("feedback");
		settings.remove("feedbackLength");
		// Check for numberFormat
		if (!settings.contains("decimalPoint"))
		{
			// The old format packs two symbols: the first character is the decimal point and the
			// second is the grouping separator. The default ".," gives DOT and COMMA, and a symbol
			// fromSymbol does not know falls back to the second argument.
			String format = settings.getString("numberFormat", ".,");
			Separator decimal = Separator.fromSymbol(format.charAt(0), Separator.DOT);
			Separator grouping = Separator.fromSymbol(format.charAt(1), Separator.COMMA);
			settings.put("decimalPoint", decimal);
			settings.put("digitGrouping", grouping);
		}
		if (!settings.contains("digitGroupingMode"))
		{
			DigitGroupingMode groupingMode = settings.getBoolean("digitGroupingIndian", false) ? DigitGroupingMode.INDIAN
					: DigitGroupingMode.THREE;
			settings.put("digitGroupingMode", groupingMode);
		}
		settings.remove("numberFormat");
		settings.remove("digitGroupingIndian");
		// Check for custom data
		String data = settings.getString("custom-data", null);
		// The custom data moves from a setting into data.xml. If writing fails it stays in
		// settings, and since the key is still there the move is tried again on the next
		// migration.
		if (data != null)
		{
			OutputStreamWriter dataWriter = null;
			try
			{
				dataWriter = openDataWriter();
				dataWriter.write(data);
				// The writer buffers, so the file is only known to be whole once it closes. Until
				// then the data stays in the settings.
				dataWriter.close();
				settings.remove("custom-data");
			}
			catch (IOException e)
			{
				DebugLog.error("Failed to write custom data: %s", e.getMessage());
			}
			finally
			{
				closeQuietly(dataWriter);
			}
		}
		settings.commit();
	}

	/**
	 * Used after an explicit close, where a second close on the writer has no effect; an
	 * IOException while closing is ignored.
	 */
	private static final void closeQuietly(Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Reads settings into fields, views and keypads, and writes normalised values back, such as
	 * the clamped orientation and full-screen mode stored as strings. Engine settings load only
	 * when initializing.
	 */
	private void loadPreferences(boolean initializing)
	{
		DebugLog.info("%s loadPreferences", this);
		firstRunTime = settings.getLong("firstRunTime", 0);
		if (firstRunTime == 0)
		{
			firstRunTime = System.currentTimeMillis();
			settings.putLong("firstRunTime", firstRunTime);
		}
		lastUpgradeTime = settings.getLong("lastUpgradeTime", 0);
		keepScreenOn = settings.getBoolean("keepScreenOn", false);
		display.setKeepScreenOn(keepScreenOn);
		// Read with default 0 and bounds 0 and 3, then stored back as a string for the preferences
		// screen.
		forceOrientation = settings.getClamped("forceOrientation", 0, 0, 3);
		settings.putString("forceOrientation", Integer.toString(forceOrientation));
		String colorTheme = settings.getString("colorTheme", KeyboardTheme.DEFAULT.name);
		theme = KeyboardTheme.findByName(colorTheme);
		calcLayout.setTheme(theme);
		if (isFullMode())
		{
			// The mode is a bitmask: bit 1 turns on full screen in portrait and bit 2 in
			// landscape. Small screens default to 3, which covers both, so a stored 2 means
			// landscape only.
			int mode = VersionCompat.isSmallScreen() ? 3 : 0;
			mode = settings.getClamped("fullScreenModePlus", mode, 0, 3);
			fullScreen = (mode & 1) != 0;
			fullScreenPlus = (mode & 2) != 0;
			settings.putString("fullScreenModePlus", Integer.toString(mode));
		}
		else
		{
			// Outside full mode one boolean covers both orientations.
			boolean defaultMode = VersionCompat.isSmallScreen();
			fullScreen = settings.getBoolean("fullScreenMode", defaultMode);
			fullScreenPlus = fullScreen;
			settings.putBoolean("fullScreenMode", fullScreen);
		}
		display.loadSettings(settings);
		boolean longClick = settings.getBoolean("longClick", true);
		keypad1.setLongClickEnabled(longClick);
		keypad2.setLongClickEnabled(longClick);
		ButtonFeedback buttonFeedback = new ButtonFeedback();
		buttonFeedback.load(settings, "button-feedback");
		keypad1.setButtonFeedback(buttonFeedback);
		keypad2.setButtonFeedback(buttonFeedback);
		boolean swapPercent = settings.getBoolean("swapPercent", false);
		keypad1.setSwapPercent(swapPercent);
		keypad2.setSwapPercent(swapPercent);
		boolean swapFractionDms = settings.getBoolean("swapFrnDms", false);
		keypad1.setSwapFractionDms(swapFractionDms);
		keypad2.setSwapFractionDms(swapFractionDms);
		boolean swapKeypads = settings.getBoolean("swapKeypadsLandscape", false);
		calcLayout.setSwapKeypadsInLandscape(swapKeypads);
		if (initializing)
		{
			DebugLog.info("%s loading calc settings", this);
			calcEngine.loadSettings(settings);
			if (isFullMode())
			{
				try
				{
					// A missing data.xml means there are no custom conversions, so any already in
					// the engine are cleared.
					calcEngine.loadCustomConversions(openFileInput("data.xml"));
				}
				catch (FileNotFoundException e)
				{
					calcEngine.clearCustomConversions();
				}
			}
		}
		settings.commit();
		// Set after the engine settings load, so the key renderer shows the engine's current
		// decimal point.
		theme.renderer.setDecimalSeparator(calcEngine.getModeManager().getDecimalPoint());
		updateWindowFlags();
		applyOrientation();
	}

	private void loadState(SettingsStore state)
	{
		DebugLog.info("%s loadState", this);
		calcEngine.loadState(state);
	}

	/**
	 * Counterpart of loadPreferences: display and engine settings go to settings, and engine state
	 * goes to the separate state store, each committed on its own.
	 */
	private void savePreferences()
	{
		display.saveSettings(settings);
		// This is the counterpart of loadSettings in loadPreferences.
		calcEngine.saveSettings(settings);
		settings.commit();
		SettingsStore state = getStateSettings();
		calcEngine.saveState(state);
		state.commit();
	}

	private void applyOrientation()
	{
		final boolean fullMode = isFullMode();
		if (fullMode)
		{
			calcLayout.setForcePortrait(false);
			// A requested orientation remembered in savedState wins over the preference, and -1
			// means there is none. Preference 0 leaves the orientation unspecified, 1 locks
			// portrait, 2 locks landscape and 3 unlocks.
			if (savedState.requestedOrientation != -1)
			{
				setRequestedOrientation(savedState.requestedOrientation);
			}
			else
			{
				switch (forceOrientation)
				{
				case 0:
					setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
					break;
				case 1:
					VersionCompat.lockPortrait(this);
					break;
				case 2:
					VersionCompat.lockLandscape(this);
					break;
				case 3:
					VersionCompat.unlockOrientation(this);
					break;
				default:
					break;
				}
			}
		}
		else
		{
			// Outside full mode the activity is always portrait, and the layout is told so.
			VersionCompat.lockPortrait(this);
			calcLayout.setForcePortrait(true);
		}
		calcEngine.configure(fullMode, settings);
		// The help list is built with isFullMode, so it is dropped here and rebuilt on next use.
		helpList = null;
	}

	public void setForcedOrientation(int orientation)
	{
		// Outside full mode this is ignored, because applyOrientation always locks portrait there.
		if (isFullMode())
		{
			savedState.requestedOrientation = orientation;
			setRequestedOrientation(orientation);
		}
	}

	private boolean windowUpdating = false;

	@Override
	public void onLayoutSizeChanged(int width, int height)
	{
		// The flag stops updateWindowFlags from re-entering through a nested onLayoutSizeChanged call.
		if (!windowUpdating)
		{
			windowUpdating = true;
			updateWindowFlags();
			windowUpdating = false;
		}
	}

	@Override
	public void onDisplayRowsChanged(int rows)
	{
		// A change in display rows is saved and committed at once, before the views refresh.
		display.saveSettings(settings);
		settings.commit();
		refreshViews();
	}

	private void updateWindowFlags()
	{
		boolean multi = isMultiWindow();
		calcLayout.setMultiWindow(multi);
		Window window = getWindow();
		// Update full screen mode
		if (VersionCompat.isTabletUi())
		{
			window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			fullScreenActive = false;
		}
		else if ((!VersionCompat.isLandscape() && fullScreen)
				|| (VersionCompat.isLandscape() && fullScreenPlus))
		{
			window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			fullScreenActive = true;
		}
		else
		{
			window.setFlags(0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
			fullScreenActive = false;
		}
		// Update use action bar for menu
		if (VersionCompat.getSdkVersion() < 11)
		{
			calcEngine.getKeyStates().setStatus(Key.MENU, KeyStatus.HIDDEN);
		}
		else
		{
			if (VersionCompat.isTablet())
			{
				if (multi)
				{
					VersionCompat.setActionBarShown(this, false);
					calcEngine.getKeyStates().setStatus(Key.MENU, KeyStatus.ENABLED);
				}
				else
				{
					VersionCompat.setActionBarShown(this, true);
					calcEngine.getKeyStates().setStatus(Key.MENU, KeyStatus.HIDDEN);
				}
			}
			else
			{
				calcEngine.getKeyStates().setStatus(Key.MENU, KeyStatus.ENABLED);
			}
		}
	}

	final boolean isMenuVisible()
	{
		return calcEngine.getKeyStates().getStatus(Key.MENU) != KeyStatus.HIDDEN;
	}

	/**
	 * With a visible MENU key the menu pops up from that key; otherwise the system options menu
	 * opens.
	 */
	public void toggleMenu()
	{
		if (isMenuVisible())
		{
			showMenu();
		}
		else
		{
			openOptionsMenu();
		}
	}

	/**
	 * Item ids 0 to 4 are the cases in onOptionsItemSelected. showMenu also calls this to fill its
	 * popup. Settings are left out of the dialog layout, and non-scientific builds show either
	 * launch-plus or upgrade, depending on whether the plus package can be launched.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		if (!isDialogLayout())
		{
			VersionCompat.setShowAsAction(
					menu.add(0, 0, 0, R.string.menu_settings).setIcon(android.R.drawable.ic_menu_preferences), false);
		}
		VersionCompat.setShowAsAction(
				menu.add(0, 1, 0, R.string.menu_help).setIcon(android.R.drawable.ic_menu_help), false);
		VersionCompat.setShowAsAction(
				menu.add(0, 2, 0, R.string.menu_about).setIcon(android.R.drawable.ic_menu_info_details), false);
		if (!isScientific())
		{
			if (getPlusIntent() != null)
			{
				menu.add(0, 4, 0, R.string.menu_launch_plus).setIcon(android.R.drawable.ic_menu_add);
			}
			else
			{
				VersionCompat.setShowAsAction(
						menu.add(0, 3, 0, R.string.menu_upgrade).setIcon(android.R.drawable.ic_menu_add), false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case 0:
			// The preferences screen gets the full mode and full-screen state, and its result
			// reloads preferences in onActivityResult.
			Intent pref = new Intent(this, MyPreferences.class);
			pref.putExtra(KEY_FULLMODE, isFullMode());
			pref.putExtra("full-screen", fullScreenActive);
			startActivityForResult(pref, REQCODE_PREFS);
			break;
		case 1:
			showDialog(DLG_HELP);
			break;
		case 2:
			showDialog(DLG_ABOUT);
			break;
		case 3:
			showDialog(DLG_UPGRADE);
			break;
		case 4:
			showDialog(DLG_PLUS);
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	private void showMenu()
	{
		// Try to find menu button
		View anchor = keypad2.findButton(Key.MENU);
		if (anchor == null)
		{
			anchor = keypad1.findButton(Key.MENU);
		}
		if (anchor == null)
		{
			// Otherwise, use display as anchor
			anchor = display;
		}
		PopupMenuHost pm = VersionCompat.createPopupMenu(this, anchor);
		onCreateOptionsMenu(pm.getMenu());
		onPrepareOptionsMenu(pm.getMenu());
		pm.setOnMenuItemClickListener(new MenuItemSelectListener(this));
		pm.show();
	}

	private final DragCallback dragCallback = new DisplayDropHandler(this);

	private final View.OnClickListener clickListener = new DisplayClickListener(this);

	private final View.OnLongClickListener longClickListener = new DragLongClickListener(this);

	/**
	 * onCreateDialog adds entries and onPrepareDialog removes them, so entries left over belong to
	 * dialogs created without being prepared. onResume prepares those.
	 */
	@SuppressLint("UseSparseArrays")
	private final Map<Integer, Dialog> dialogCache = new HashMap<>();

	/**
	 * The startup queue dialog that is showing, which the framework's dialog management does not
	 * track.
	 */
	Dialog currentDialog = null;

	@Override
	protected Dialog onCreateDialog(final int which)
	{
		Dialog dialog;
		// A finishing activity returns no dialog and caches nothing.
		if (isFinishing())
		{
			dialog = null;
		}
		else
		{
			dialog = createDialog(which);
			if (dialog != null)
			{
				dialogCache.put(which, dialog);
			}
		}
		return dialog;
	}

	private Dialog createDialog(final int which)
	{
		Dialog dialog;
		switch (which)
		{
		// All list dialogs share one ListDialog type; onPrepareDialog gives each its content.
		// Unknown ids give null.
		case DLG_HISTORY:
		case DLG_STORE:
		case DLG_RECALL:
		case DLG_PREC:
		case DLG_VIEWSTACK:
		case DLG_CONV:
		case DLG_CONV_ITEM:
		case DLG_CONSTANTS:
		case DLG_CONSTANTS_ITEM:
		case DLG_HELP:
		case DLG_CLIPBOARD:
			dialog = withDismissAction(new ListDialog(this, fullScreenActive));
			break;
		case DLG_QUICKHELP:
			dialog = withDismissAction(new HelpDialog(this, getHelpList(), fullScreenActive));
			break;
		case DLG_ABOUT:
			dialog = createAboutDialog();
			break;
		case DLG_UPGRADE:
			dialog = createUpgradeDialog();
			break;
		case DLG_PLUS:
			dialog = createPlusDialog();
			break;
		case DLG_LICENSE_ERROR:
			dialog = createLicenseErrorDialog();
			break;
		case DLG_LICENSE_FAILED:
			dialog = createLicenseFailedDialog();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	private BaseDialog withDismissAction(final BaseDialog dialog)
	{
		dialog.setOnDismissListener(new ChainedDismissListener(this, dialog));
		return dialog;
	}

	private void restorePendingDialogs()
	{
		if (dialogCache.size() > 0)
		{
			// Keys are copied first because onPrepareDialog removes entries from the map during
			// the loop.
			ArrayList<Integer> keys = new ArrayList<>(dialogCache.keySet());
			for (int i : keys)
			{
				onPrepareDialog(i, dialogCache.get(i));
			}
		}
	}

	@Override
	protected void onPrepareDialog(final int which, final Dialog dialog)
	{
		// While finishing, the dialog is left in the cache and unprepared.
		if (isFinishing())
		{
			return;
		}
		dialogCache.remove(which);
		// Each showing gets a new adapter built from the engine's current state. Store and recall
		// use the same adapter class with different arguments. The stack view has content only in
		// RPN mode.
		switch (which)
		{
		case DLG_HISTORY:
			((ListDialog)dialog).setAdapter(new HistoryAdapter(this, calcEngine));
			break;
		case DLG_STORE:
			((ListDialog)dialog).setAdapter(new MemoryAdapter(this, calcEngine, 1));
			break;
		case DLG_RECALL:
			((ListDialog)dialog).setAdapter(new MemoryAdapter(this, calcEngine, 2));
			break;
		case DLG_PREC:
			((ListDialog)dialog).setAdapter(new PrecisionAdapter(this, calcEngine));
			break;
		case DLG_VIEWSTACK:
			if (calcEngine.getMode() == CalcType.RPN)
			{
				((ListDialog)dialog).setAdapter(new StackAdapter(this, calcEngine));
			}
			else
			{
				((ListDialog)dialog).setAdapter(null);
			}
			break;
		case DLG_CONV:
			((ListDialog)dialog).setAdapter(new ConversionGroupAdapter(this, calcEngine, isFullMode()));
			break;
		case DLG_CONV_ITEM:
			((ListDialog)dialog).setAdapter(new ConversionItemAdapter(this, calcEngine));
			break;
		case DLG_CONSTANTS:
			((ListDialog)dialog).setAdapter(new ConstantListAdapter(this, calcEngine));
			break;
		case DLG_CONSTANTS_ITEM:
			((ListDialog)dialog).setAdapter(new ConstantPickerAdapter(this, calcEngine));
			break;
		case DLG_HELP:
			((ListDialog)dialog).setAdapter(new HelpPageAdapter(this, getHelpList()));
			break;
		case DLG_CLIPBOARD:
			((ListDialog)dialog).setAdapter(new ClipboardAdapter(this));
			break;
		case DLG_ABOUT:
		case DLG_UPGRADE:
			// Showing about or upgrade restarts the four-week wait before the next upgrade prompt.
			markUpgradeTime();
			break;
		default:
			break;
		}
		if (dialogState != null && dialog instanceof BaseDialog)
		{
			((BaseDialog)dialog).onRestoreData(dialogState);
		}
		// Every prepared dialog is registered with WindowTracker.
		WindowTracker.pushDialog(dialog);
	}

	private void queueStartupDialogs()
	{
		// The queue is built at most once, and only while no queue dialog is showing, dialogsDone
		// is false and savedState allows it. A restored queue is reused and shown again.
		if (currentDialog == null)
		{
			if (pendingDialogs == null && !dialogsDone && savedState.enabled)
			{
				pendingDialogs = new ArrayList<>();
				if (versionCode > lastVersionCode)
				{
					pendingDialogs.add(DLG_ABOUT);
					markUpgradeTime();
				}
				else if (!isScientific())
				{
					// 4 * 7 * 24 * 60 * 60 gives 2,419,200 seconds, and the long literal turns the
					// final product into 2,419,200,000 ms. That is more than Integer.MAX_VALUE, so
					// it would overflow as an int.
					if (System.currentTimeMillis() - lastUpgradeTime > 4 * 7 * 24 * 60 * 60 * 1000L)
					{
						pendingDialogs.add(DLG_UPGRADE);
						markUpgradeTime();
					}
				}
				if (!isScientific() && getPlusIntent() != null && settings.getBoolean("showPlusDialog", true))
				{
					pendingDialogs.add(DLG_PLUS);
				}
			}
			// Called even when the queue is empty, which then ends the queue at once.
			showNextDialog();
		}
	}

	final void showNextDialog()
	{
		if (isFinishing())
		{
			// Only show dialog queue on live activities
			return;
		}
		// The head id is read but left in the list while its dialog shows. If the head gives no
		// dialog, such as a plus dialog whose package is gone, the whole queue ends instead of
		// moving to the next entry.
		if (pendingDialogs != null && pendingDialogs.size() > 0)
		{
			final int which = pendingDialogs.get(0);
			Dialog dialog = createDialog(which);
			if (dialog != null)
			{
				currentDialog = dialog;
				dialog.setOnDismissListener(new QueueDismissListener(this));
				dialog.show();
				return;
			}
		}
		finishDialogQueue();
	}

	private void dismissCurrentDialog()
	{
		if (currentDialog != null)
		{
			// The listener is removed before dismissing, so this dismissal does not go on through
			// the queue.
			currentDialog.setOnDismissListener(null);
			currentDialog.dismiss();
			currentDialog = null;
		}
	}

	private void markUpgradeTime()
	{
		lastUpgradeTime = System.currentTimeMillis();
		// Committed at once, so the time holds even if the activity ends without pausing.
		settings.putLong("lastUpgradeTime", lastUpgradeTime).commit();
	}

	protected RichTextList helpList;

	/**
	 * Cached until applyOrientation clears it, because its content depends on full mode.
	 */
	private RichTextList getHelpList()
	{
		if (helpList == null)
		{
			helpList = new RichTextList(this, R.array.help_titles, R.array.help_contents, calcEngine.getKeyStates(),
					isFullMode(), null);
		}
		return helpList;
	}

	/** Refreshes the views after the settings have changed. */
	protected abstract void refreshViews();

	private Dialog createAboutDialog()
	{
		// Entries come in pairs, a placeholder followed by its value.
		String[] replacements = {"VERSION", versionName, "APPSTORE",
				getStoreLinks().getStoreName()};
		Dialog dialog;
		// In full mode there is only a close button; otherwise an upgrade button comes first.
		if (isFullMode())
		{
			dialog = new RichTextDialog(this, fullScreenActive, calcEngine.getKeyStates(), true, R.string.dialog_about,
					R.array.about, replacements, new int[]{R.string.close});
		}
		else
		{
			dialog = new RichTextDialog(this, fullScreenActive, calcEngine.getKeyStates(), false, R.string.dialog_about,
					R.array.about, replacements, new int[]{R.string.menu_upgrade, R.string.close});
		}
		((RichTextDialog)dialog).setListener(new AboutDialogListener(this));
		return dialog;
	}

	private Dialog createUpgradeDialog()
	{
		String[] replacements = {"APPSTORE", getStoreLinks().getStoreName()};
		Dialog dialog = new RichTextDialog(this, fullScreenActive, calcEngine.getKeyStates(), isFullMode(),
				R.string.dialog_upgrade_title, R.array.upgrade, replacements, new int[]{R.string.menu_upgrade,
						android.R.string.cancel});
		((RichTextDialog)dialog).setListener(new UpgradeDialogCallback(this));
		return dialog;
	}

	protected abstract String getPlusPackage();

	private Intent getPlusIntent()
	{
		// Null when savedState is expanded or when the plus package has no launch intent, for
		// example when it is not installed.
		return savedState.expanded ? null : getPackageManager().getLaunchIntentForPackage(getPlusPackage());
	}

	private Dialog createPlusDialog()
	{
		Intent launchIntent = getPlusIntent();
		return launchIntent == null ? null : new FoundPlusDialog(this, new PlusDialogCallback(this, launchIntent));
	}

	boolean launchIntent(Intent intent)
	{
		// This activity finishes only after the other one starts; a missing target returns false
		// and leaves it running.
		try
		{
			startActivity(intent);
			finish();
			return true;
		}
		catch (ActivityNotFoundException e)
		{
			return false;
		}
	}

	final void uninstall()
	{
		// Uninstall self
		final String packageName = getPackageName();
		Uri pkg = Uri.parse("package:" + packageName);
		Intent uninstall = new Intent(Intent.ACTION_DELETE, pkg);
		try
		{
			startActivity(uninstall);
		}
		catch (ActivityNotFoundException e)
		{
		}
	}

	/** Creates a DragFlags instance for scientific calculator */
	protected abstract DragFlags createDragFlags();

	protected DragFlags dragFlags;

	private void checkLicense()
	{
		// Returns early while finishing or with no state tag. Orientation is applied again first,
		// since the tag can change full mode.
		if (isFinishing() || stateTag == TAG_NULL)
		{
			return;
		}
		applyOrientation();
		// Disable license check in Plus mode
		if (!isFullMode())
		{
			// The license dialogs appear only outside full mode, not while one is already showing,
			// and once per activity state; the tag picks the error or failed dialog.
			if (!isLicenseDialogShowing())
			{
				if (!licenseNotified)
				{
					licenseNotified = true;
					if (stateTag == TAG_LICENSE)
					{
						showDialog(DLG_LICENSE_ERROR);
					}
					else
					{
						showDialog(DLG_LICENSE_FAILED);
					}
				}
			}
		}
	}

	private Dialog licenseErrorDialog;

	private Dialog licenseFailedDialog;

	private Dialog createLicenseErrorDialog()
	{
		// Built once and reused; the error dialog adds a retry action handled by VisibilityAction.
		if (licenseErrorDialog == null)
		{
			licenseErrorDialog = AlertDialogs.createWithAction(this, android.R.drawable.ic_dialog_alert,
					R.string.license_error_title, getText(R.string.license_error_message), new VisibilityAction(this,
							R.string.license_error_retry, android.R.string.cancel));
		}
		return licenseErrorDialog;
	}

	private Dialog createLicenseFailedDialog()
	{
		if (licenseFailedDialog == null)
		{
			licenseFailedDialog = AlertDialogs.create(this, android.R.drawable.ic_dialog_alert,
					R.string.license_error_title, getText(R.string.license_error_failed));
		}
		return licenseFailedDialog;
	}

	private boolean isLicenseDialogShowing()
	{
		return (licenseErrorDialog != null && licenseErrorDialog.isShowing())
				|| (licenseFailedDialog != null && licenseFailedDialog.isShowing());
	}

	/**
	 * Called in scientific mode while the state tag is still unset; does nothing here.
	 */
	protected void onSettingsLoaded(boolean initializing)
	{
	}

	/**
	 * Opens the dialog or menu that belongs to the given key.
	 */
	@Override
	public void handleKey(Key key)
	{
		// Only these keys open a dialog or menu here; the engine handles any other key itself.
		switch (key)
		{
		case ANS:
			showDialog(DLG_HISTORY);
			break;
		case STO:
			showDialog(DLG_STORE);
			break;
		case RCL:
			showDialog(DLG_RECALL);
			break;
		case TAB:
			showDialog(DLG_PREC);
			break;
		case VSTK:
			showDialog(DLG_VIEWSTACK);
			break;
		case CONV:
			showDialog(DLG_CONV);
			break;
		case CNST:
			showDialog(DLG_CONSTANTS);
			break;
		case MENU:
			toggleMenu();
			break;
		default:
			break;
		}
	}

	private void applyStartIntent(Intent intent)
	{
		savedState.restoreFromIntent(intent);
		// When the start intent carries a bundle, the stored settings are replaced by its
		// contents, or cleared if it is null. Saved state and data.xml are also removed, so
		// loading starts from the bundle alone. Without lastVersionCode in the bundle, the version
		// check that follows in onCreate falls back to the default preferences or 0.
		if (savedState.hasBundle)
		{
			// Clear all settings
			settings.clear();
			if (savedState.bundle != null)
			{
				settings.putAll(new BundleSettings(savedState.bundle).getAll());
			}
			settings.commit();
			getStateSettings().clear().commit();
			getDataFile().delete();
		}
	}

	final void openStoreLink()
	{
		// Tries the app store URL first. A null URL or a missing handler falls through to the web
		// URL, and if that also fails nothing happens. NEW_TASK starts the store in its own task.
		StoreLinks storeLinks = getStoreLinks();
		String packageName = getPlusPackage();
		try
		{
			String appStore = storeLinks.getAppStoreUrl(packageName);
			if (appStore != null)
			{
				Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appStore));
				uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(uriIntent);
				return;
			}
		}
		catch (ActivityNotFoundException e1)
		{
		}
		try
		{
			String webStore = storeLinks.getWebStoreUrl(packageName);
			if (webStore != null)
			{
				Intent uriIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(webStore));
				uriIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(uriIntent);
			}
		}
		catch (ActivityNotFoundException e2)
		{
		}
	}

	protected abstract StoreLinks getStoreLinks();

	/**
	 * Dialog ids used by showDialog, createDialog, onPrepareDialog and the saved startup queue, so
	 * each must stay distinct.
	 */
	protected static final int DLG_HISTORY = 10;

	protected static final int DLG_STORE = 20, DLG_RECALL = 30;

	protected static final int DLG_PREC = 40, DLG_VIEWSTACK = 50, DLG_CONV = 60, DLG_CONV_ITEM = 61,
			DLG_CONSTANTS = 70, DLG_CONSTANTS_ITEM = 71;

	protected static final int DLG_HELP = 80, DLG_QUICKHELP = 81;

	protected static final int DLG_CLIPBOARD = 90;

	protected static final int DLG_ABOUT = 100, DLG_UPGRADE = 101, DLG_PLUS = 102;

	protected static final int DLG_LICENSE_ERROR = 110, DLG_LICENSE_FAILED = 111;

	/**
	 * Matches the preferences screen's result in onActivityResult.
	 */
	private static final int REQCODE_PREFS = 1;

	/**
	 * The first four are saved-bundle keys; KEY_FULLMODE is the extra passed to the preferences
	 * screen.
	 */
	private static final String KEY_STATE = "#1", KEY_NOTIFIED = "#2", KEY_DIALOGDONE = "#3",
			KEY_DLGQUEUE = "#4", KEY_FULLMODE = "P";

	/**
	 * Intent extras read by handleWidgetIntent.
	 */
	private static final String EXTRA_WIDGETVALUE = "widget-value", EXTRA_WIDGETSTATE = "widget-state";

	/**
	 * The shown code only compares stateTag with these values for equality.
	 */
	private static final int TAG_NULL = 977714976;

	private static final int TAG_LICENSE = 1962029396;

	private static final int TAG_FULL = 446444389;

}
