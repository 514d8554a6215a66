/*
 * Hosts the calculator screen and connects the preference stores, the CalcController, the display
 * and both keypads. onCreate loads the settings store, reads session flags from the saved bundle
 * or the launch intent, and inflates the layout. It then attaches the views to the controller,
 * runs applySettings, restores calculator state and finally applies any widget values from the
 * intent. Hardware keys are mapped to KeyIds and pressed on the controller, and controller key
 * presses come back through onKeyPress to open dialogs or the popup menu. onPause persists
 * settings and a state snapshot, while onResume runs a queue of startup dialogs that are shown one
 * at a time.
 */
package uk.co.mironia.calculator;

import platform.KeyLayoutProvider;
import platform.LabelSource;
import platform.PlusFeatures;
import platform.SiteUrls;

import ui.AboutDialog;
import ui.ButtonDialog;
import ui.ConstantsDialog;
import ui.ConversionDialog;
import ui.DisplayDialog;
import ui.FunctionsDialog;
import ui.KeypadHelper;
import ui.RecallDialog;
import ui.StackDialog;
import ui.StoreDialog;
import ui.TableDialog;
import ui.UpgradeDialog;

import events.KeyPressListener;

import feedback.ButtonFeedback;

import storage.BundleStore;
import storage.PreferenceStore;

import support.ActivityHelper;

import util.DragDrop;
import util.ViewUtils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.RoundedCorner;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.PopupMenu;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Keep;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import uk.co.mironia.calculator.dialog.AnswerDialog;
import uk.co.mironia.calculator.dialog.BaseDialog;
import uk.co.mironia.calculator.display.CalcDisplayView;
import uk.co.mironia.calculator.keypad.Keypad;
import uk.co.cylavik.calc.CalcController;
import uk.co.cylavik.calc.CalcEngine;
import uk.co.cylavik.calc.KeyId;
import uk.co.cylavik.calc.data.CustomDataProvider;
import uk.co.cylavik.calc.settings.Settings;
import uk.co.cylavik.calc.settings.SettingsListener;
import uk.co.cylavik.calc.store.Store;
import uk.co.cylavik.calc.value.CalcValue;

public abstract class CalcActivity extends AppCompatActivity implements KeyPressListener, SettingsListener {
	/**
	 * This is the current version code.
	 */
	static final int CURRENT_VERSION_CODE = 21030101;
	/**
	 * Item ids added in onCreateOptionsMenu and switched on in onOptionsItemSelected; the popup
	 * menu is built from the same two methods, so it uses these ids too.
	 */
	protected static final int MENU_SETTINGS = 0;
	protected static final int MENU_CONFIGURE = 1;
	protected static final int MENU_FUNCTIONS = 2;
	protected static final int MENU_ABOUT = 3;
	protected static final int MENU_UPGRADE = 4;

	protected final ActivityHelper lifecycleHelper = ActivityHelper.create(this);
	protected CalcLayout calcLayout;
	public CalcDisplayView display;
	public Keypad keypad1;
	public Keypad keypad2;
	protected KeyLayoutProvider keyLayouts;
	protected KeypadHelper keypadHelper;
	protected CalcController calc;
	protected Store store;

	/**
	 * Read from the settings store in onCreate; it is 0 when none was stored, which makes
	 * CURRENT_VERSION_CODE larger and queues the about dialog on the first start.
	 */
	private int lastVersionCode = 0;
	/**
	 * Milliseconds since the epoch, loaded in applySettings; the free version queues the upgrade
	 * dialog once more than 28 days have passed since this time.
	 */
	private long lastUpgradeTime = 0;
	private PopupMenu popupMenu;
	/**
	 * Integer dialog codes (100 about, 101 upgrade) whose head is the dialog on screen; null means
	 * no queue has been built yet or the first run is done, and it is saved in the bundle only
	 * while firstRunDone is false.
	 */
	private ArrayList pendingDialogs;

	private final SessionState sessionState = new SessionState();

	protected boolean keepScreenOn = false;
	/**
	 * Values 0 to 3 pick an orientation in applyOrientation; any other value leaves the requested
	 * orientation as it is.
	 */
	protected int forcedOrientation = 0;
	protected boolean firstRunDone = false;

	/**
	 * D-pad and Tab keys; onKeyDown uses this to hand focus back to ordinary view navigation.
	 */
	private boolean isNavigationKey(int keyCode) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
		case KeyEvent.KEYCODE_DPAD_UP:
		case KeyEvent.KEYCODE_DPAD_RIGHT:
		case KeyEvent.KEYCODE_DPAD_DOWN:
		case KeyEvent.KEYCODE_DPAD_CENTER:
		case KeyEvent.KEYCODE_TAB:
			return true;
		}
		return false;
	}

	private void refreshAfterChange() {
	}

	/**
	 * Reads the string written by saveGeometry under the key for the current screen size, such as
	 * "0.1000/0.2000/0.9000/0.8000/c", giving four floats and the align character. A value with
	 * other than five parts, or one that fails to parse, is ignored, so the layout keeps its
	 * current geometry.
	 */
	private void restoreGeometry() {

		final String key = getGeometryKey();
		final String value = store.getString(key, null);
		if (value != null) {
			final String[] parts = value.split("/");
			if (parts.length == 5)
				try {
					final float x1 = Float.parseFloat(parts[0]);
					final float y1 = Float.parseFloat(parts[1]);
					final float x2 = Float.parseFloat(parts[2]);
					final float y2 = Float.parseFloat(parts[3]);
					final char align = parts[4].charAt(0);
					calcLayout.setGeometry(x1, y1, x2, y2, align);
				} catch (final Exception ex) {
					// do nothing
				}
		}
	}

	/**
	 * While the layout is being edited, back only ends editing. Otherwise the callback disables
	 * itself so the dispatcher skips it and uses the next handler or the default, then re-enables
	 * itself so the next back press is caught again; left enabled, the dispatcher would call this
	 * callback again.
	 */
	private final OnBackPressedCallback backCallback = new OnBackPressedCallback(true) {

		@Override
		public void handleOnBackPressed() {
			if (calcLayout.isEditingLayout())
				calcLayout.stopEditingLayout();
			else {
				setEnabled(false);
				getOnBackPressedDispatcher().onBackPressed();
				setEnabled(true);
			}
		}
	};
	/**
	 * Built lazily by getKeyMap and set to null by onSettingsChanged so it is rebuilt from the new
	 * settings.
	 */
	private LabelSource keyMap = null;

	private void restoreState(final Store state) {

		calc.restoreState(state);

	}

	/**
	 * Tracks only dialogs from the startup queue; dialogs opened through showDialog are not stored
	 * here.
	 */
	private BaseDialog activeDialog = null;

	/**
	 * A tap in the left sixth of the display opens the menu; on a 600 px wide display, a tap at x
	 * below 100 shows the menu and any other tap opens the display dialog.
	 */
	private final View.OnClickListener displayClickListener = new View.OnClickListener() {

		@Override
		public void onClick(final View v) {
			if (keypad2 != null)
				keypad2.setOpen(false);
			if (display.getLastClickX() < v.getWidth() / 6.0f)
				showMenu();
			else
				showDialog(new DisplayDialog());
		}
	};

	/**
	 * Only in multi-window mode and when not editing does a long press drag the displayed text
	 * with a 75% snapshot; empty text returns false, so normal long-click handling continues.
	 */
	private final View.OnLongClickListener displayLongClickListener = new View.OnLongClickListener() {

		@Override
		public boolean onLongClick(final View v) {
			if (isMultiWindow() && !display.isEditing()) {
				final String displayText = display.getDisplayedValue(0);
				if (displayText.length() > 0) {
					if (keypad2 != null)
						keypad2.setOpen(false);
					final Bitmap bitmap = display.createSnapshot(0.75f);
					DragDrop.startDrag(display, displayText, bitmap);
					return true;
				}
			}
			return false;
		}
	};

	/**
	 * The close listener is removed before dismissing, so a dismissal from onDestroy does not pop
	 * the queue and call showNextDialog.
	 */
	private void dismissActiveDialog() {
		if (activeDialog != null) {
			activeDialog.setOnClosedListener(null);
			activeDialog.dismiss();
			activeDialog = null;
		}
	}

	/**
	 * The head of the queue stays in the list while its dialog is showing, so a bundle saved at
	 * that time keeps it and the dialog appears again after recreation. Its close listener removes
	 * the head and calls this method again, which chains the dialogs one after another. An empty
	 * or null queue, or an unknown code, ends the chain through markFirstRunDone.
	 */
	private void showNextDialog() {
		if (isFinishing())
			return;

		BaseDialog d;
		if (pendingDialogs != null && pendingDialogs.size() > 0
				&& (d = createDialogFor(((Integer) pendingDialogs.get(0)).intValue()))
						!= null) {
			activeDialog = d;
			d.setOnClosedListener(() -> {
				activeDialog = null;
				if (pendingDialogs != null && pendingDialogs.size() > 0)
					pendingDialogs.remove(0);
				showNextDialog();
			});
			d.show(getSupportFragmentManager(), d.getClass().getSimpleName());
		} else {
			markFirstRunDone();
		}
	}

	/**
	 * Called from each onResume. It returns early while a startup dialog is showing, so dialogs do
	 * not stack. The queue is built only when none exists, the first run is not done and the
	 * session may save. A newer version code queues the about dialog; otherwise the free version
	 * queues the upgrade dialog after 28 days. The L suffix makes the last multiplication long,
	 * since 2,419,200,000 ms would overflow int. showNextDialog runs even with an empty queue, so
	 * the first run is still marked done.
	 */
	private void queueStartupDialogs() {
		if (activeDialog != null)
			return;

		if (pendingDialogs == null && !firstRunDone && sessionState.canSave) {
			pendingDialogs = new ArrayList();
			if (CURRENT_VERSION_CODE > lastVersionCode) {
				pendingDialogs.add(Integer.valueOf(100));
				recordUpgradeTime();
			} else if (!isPaidVersion() && System.currentTimeMillis()
					- lastUpgradeTime > 28 * 24 * 60 * 60 * 1000L) {
				pendingDialogs.add(Integer.valueOf(101));
				recordUpgradeTime();
			}
		}
		showNextDialog();
	}

	/**
	 * Updates both the field and the committed store, which restarts the 28-day wait before the
	 * upgrade prompt.
	 */
	private void recordUpgradeTime() {
		lastUpgradeTime = System.currentTimeMillis();
		store.putLong("lastUpgradeTime", lastUpgradeTime).commit();
	}

	private void clearPopupMenu() {
		popupMenu = null;
	}

	/**
	 * The popup is anchored on the MENU key if either keypad has it, otherwise on the display. The
	 * field holds the menu until it is dismissed, and getPopupMenu exposes it.
	 */
	private void showMenu() {
		final View anchor = findMenuAnchor(KeyId.MENU,
				display);
		popupMenu = new PopupMenu(this, anchor);
		onCreateOptionsMenu(popupMenu.getMenu());
		onPrepareOptionsMenu(popupMenu.getMenu());
		popupMenu.setOnMenuItemClickListener(this::onOptionsItemSelected);
		popupMenu.setOnDismissListener(menu -> clearPopupMenu());
		popupMenu.show();
	}

	/**
	 * Returns false for a null url or when no activity handles the view intent, so callers can try
	 * another address.
	 */
	private boolean openUrl(String url) {
		if (url != null) try {
			final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			return true;
		} catch (final ActivityNotFoundException ignored) {
		}
		return false;
	}

	private void openUpgradePage() {
		final SiteUrls siteUrls = ViewUtils.getSiteUrls();
		final String flavor = siteUrls.getFlavor();
		// The store address is tried first, and the web address only when that cannot be opened.
		if (!openUrl(siteUrls.getStoreUrl(flavor)))
			openUrl(siteUrls.getWebUrl(flavor));
	}

	private Intent dialogModeResultData = null;
	/**
	 * Keeps the result code and data from the dialog-mode activity, which getDialogModeResultCode
	 * and getDialogModeResultData return.
	 */
	private final ActivityResultLauncher<Intent> dialogModeLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), (result) -> {
				dialogModeResultCode = result.getResultCode();
				dialogModeResultData = result.getData();
			});
	private int dialogModeResultCode = Activity.RESULT_OK;
	/**
	 * Registered as a drop target only in the paid version. onDrop removes grouping characters and
	 * line breaks, then turns the locale decimal point into '.'. With ',' as the decimal point, "
	 * 1.234,5\n" becomes "1234,5" and then "1234.5"; a trailing point as in "12." is dropped. A
	 * parse error rejects the drop.
	 */
	private final DragDrop.DropCallback pasteCallback = new DragDrop.DropCallback() {

		@Override
		public boolean acceptsDrop() {
			return isPaidVersion();
		}

		@Override
		public void onDragEnded(boolean overflow) {
			display.setDropHighlight(false);
		}

		@Override
		public void onDragExited() {
			display.setDropHighlight(false);
		}

		@Override
		public void onDragEntered() {
			display.setDropHighlight(true);
		}

		@Override
		public boolean onDrop(final String value, final float x, final float y) {
			if (calc == null)
				return false;

			final Settings settings = calc.getSettings();
			String clean = value.trim();
			final char dp = settings.getNumberFormat().getDecimalPoint();
			if (dp == '.')
				clean = clean.replaceAll("[, \n]", "");
			else
				clean = clean.replaceAll("[. \n]", "");
			clean = clean.replace(dp, '.');
			clean = clean.replaceFirst("\\.$", "");

			final CalcValue v = settings.getParser().parse(clean);
			if (!v.isError()) {
				calc.getEngine().pasteValue(v);
				return true;
			}
			return false;
		}

	};
	/**
	 * Order matters: calc.loadSettings must run before Legend reads calc.getSettings, and
	 * applyOrientation comes last, where it also drops keypadHelper. firstRunTime is written only
	 * when it is still 0, and all puts are committed together at the single store.commit. Runs in
	 * onCreate and again whenever the settings activity returns.
	 */
	private void applySettings() {

		if (store.getLong("firstRunTime", 0L) == 0) {
			final long now = System.currentTimeMillis();
			store.putLong("firstRunTime", now);
		}

		lastUpgradeTime = store.getLong("lastUpgradeTime", 0L);

		keepScreenOn = store.getBoolean("keepScreenOn", false);
		display.setKeepScreenOn(keepScreenOn);

		forcedOrientation = store.getInt("forceOrientation", 0, 0, 3);
		store.putString("forceOrientation", Integer.toString(forcedOrientation));

		display.loadSettings(store);

		final boolean longClick = store.getBoolean("longClick", true);
		keypad1.setLongClickEnabled(longClick);
		keypad2.setLongClickEnabled(longClick);
		final ButtonFeedback feedback = new ButtonFeedback();
		feedback.load(store, "button-feedback");
		keypad1.setButtonFeedback(feedback);
		keypad2.setButtonFeedback(feedback);

		boolean swapPercent = store.getBoolean("swapPercent", false);
		keypad1.setSwapPercent(swapPercent);
		keypad2.setSwapPercent(swapPercent);
		boolean swapFrnDms = store.getBoolean("swapFrnDms", false);
		keypad1.setSwapFractionDms(swapFrnDms);
		keypad2.setSwapFractionDms(swapFrnDms);

		boolean swapKeypadsLandscape = store.getBoolean("swapKeypadsLandscape", false);
		calcLayout.setDisplayOnLeftInLandscape(swapKeypadsLandscape);

		// Geometry is stored per full display size (see getGeometryKey), so it is restored only
		// for the paid full-screen window, not in dialog or multi-window mode.
		if (isPaidVersion() && !isDialog() && !isMultiWindow())
			restoreGeometry();

		calc.loadSettings(store);

		store.commit();
		Legend.getInstance(this).setNumberFormat(calc.getSettings().getNumberFormat());

		ViewUtils.updateSettings(this, store, isPaidVersion());

		applyOrientation();

	}

	/**
	 * Reloads every setting whenever the settings activity returns, whatever its result code.
	 */
	private final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(
			new ActivityResultContracts.StartActivityForResult(), (result) -> {
				applySettings();
				refreshAfterChange();
			});

	@Keep
	public CalcController getCalc() {
		return calc;
	}

	@Keep
	public PopupMenu getPopupMenu() {
		return popupMenu;
	}

	@Keep
	public int getDialogModeResultCode() {
		return dialogModeResultCode;
	}

	@Keep
	public Intent getDialogModeResultData() {
		return dialogModeResultData;
	}

	@Keep
	public boolean isDialog() {
		return false;
	}

	@Keep
	public boolean isMultiWindow() {
		// Multi-window behaviour needs the paid version outside dialog mode.
		return !isDialog() && isPaidVersion() && ViewUtils.isInMultiWindowMode(this);
	}

	@Keep
	public boolean isPaidVersion() {
		return false;
	}

	@Keep
	public void launchDialogMode(final SetupIntent setup) {
		// Activity.RESULT_OK matches the field's default. The data is cleared so a result from an
		// earlier launch is not read.
		dialogModeResultCode = Activity.RESULT_OK;
		dialogModeResultData = null;
		final Intent dialogIntent = new Intent("uk.co.cylavik.REALCALC");
		dialogIntent.setClass(this, CalculatorDialog.class);
		// The caller's SetupIntent adds its extras after the action and class are set; the result
		// comes back later through dialogModeLauncher.
		setup.run(dialogIntent);
		dialogModeLauncher.launch(dialogIntent);
	}

	/**
	 * Flags from the intent on a fresh start or from the bundle on recreation. hasState gates
	 * every other flag: without it, canSave keeps its default of true, while with it, canSave is
	 * false unless the extra says otherwise.
	 */
	private class SessionState {
		boolean hasState = false;
		boolean canSave = true;
		boolean showHints = false;
		boolean resetOnStart = false;
		Bundle savedBundle = null;

		/**
		 * resetOnStart keeps its current value as the default, and savedBundle can come only from
		 * an intent.
		 */
		private void readIntent(Intent intent) {

			hasState = intent.getBooleanExtra("bca6329a79fde0c9a4e6dc0b7a30e7a3", false);
			if (hasState) {
				canSave = intent.getBooleanExtra("8269cd2077843c31d1f0dde3864192ea", false);
				showHints = intent.getBooleanExtra("0c7a1c1ea9d51ee99c29b8a1521a4e7e", false);
				resetOnStart = intent.getBooleanExtra("a376fc31bf333e6b589719295de66f09", resetOnStart);
				savedBundle = intent.getBundleExtra("594bd55b14c74512017fa38a1218c1d8");
			}
		}

		/**
		 * resetOnStart and savedBundle are not read here, so a recreated activity never clears or
		 * imports settings again.
		 */
		private void readBundle(Bundle bundle) {

			hasState = bundle.getBoolean("bca6329a79fde0c9a4e6dc0b7a30e7a3", false);
			if (hasState) {
				canSave = bundle.getBoolean("8269cd2077843c31d1f0dde3864192ea", false);
				showHints = bundle.getBoolean("0c7a1c1ea9d51ee99c29b8a1521a4e7e", false);
			}
		}

		/**
		 * Writes nothing when hasState is false, so readBundle then finds false and leaves the
		 * defaults.
		 */
		private void writeBundle(Bundle bundle) {

			if (hasState) {
				bundle.putBoolean("bca6329a79fde0c9a4e6dc0b7a30e7a3", true);
				bundle.putBoolean("8269cd2077843c31d1f0dde3864192ea", canSave);
				bundle.putBoolean("0c7a1c1ea9d51ee99c29b8a1521a4e7e", showHints);
			}

		}

		/**
		 * Needs store to be set first; onCreate calls getSettings before this. On a fresh start
		 * with the reset flag, the settings store, the state store and the custom data are cleared
		 * before savedBundle is merged, so the imported values survive, and everything is
		 * committed.
		 */
		public void restore(Intent intent, Bundle bundle) {
			if (bundle != null)
				readBundle(bundle);
			else {
				readIntent(intent);
				if (resetOnStart) {
					store.clear();
					createStateStore().clear().commit();
					CustomDataProvider.getInstance(CalcActivity.this).setData(null);
				}
				if (savedBundle != null) {
					final Map map = new BundleStore(savedBundle).getAll();
					store.putAll(map);
				}
				store.commit();
			}
		}

	}

	/**
	 * Built lazily from the controller's key configuration; applyOrientation sets it to null, so
	 * the next call rebuilds it with the current paid flag.
	 */
	public KeypadHelper getKeypadHelper() {
		if (keypadHelper == null)
			keypadHelper = new KeypadHelper(this,
					R.attr.keypad_layout_narrow,
					R.attr.keypad_layout_wide,
					calc.getKeyConfig(),
					isPaidVersion(),
					null);
		return keypadHelper;
	}

	/**
	 * Storing the current version code means the next start finds them equal and queues no about
	 * dialog; clearing the queue stops onSaveInstanceState from saving it.
	 */
	protected void markFirstRunDone() {
		firstRunDone = true;
		pendingDialogs = null;
		store.putInt("lastVersionCode", CURRENT_VERSION_CODE);
		store.commit();
	}

	/**
	 * Order matters: the store comes before sessionState.restore, which uses it; the controller
	 * exists before the views attach; first-run flags come from the bundle before applySettings;
	 * state restore follows applySettings, and intent values are applied after both.
	 */
	@Override
	protected void onCreate(final Bundle bundle) {
		super.onCreate(bundle);

		ViewUtils.prepareActivity(this);

		store = getSettings();
		sessionState.restore(getIntent(), bundle);
		// Read after the session restore, so a reset or imported bundle there is reflected.
		lastVersionCode = store.getInt("lastVersionCode", 0);

		if (isDialog())
			setContentView(R.layout.home_dialog);
		else
			setContentView(R.layout.home);

		this.calcLayout = (CalcLayout) findViewById(R.id.calcLayout);
		this.display = calcLayout.getCalcDisplay();
		this.keypad1 = calcLayout.getKeypad1();
		this.keypad2 = calcLayout.getKeypad2();

		calcLayout.setActivity(this);

		calcLayout.setFocusable(true);
		calcLayout.requestFocus();

		// Only the full-screen layout receives insets; the dialog layout keeps its own margins.
		if (!isDialog())
			ViewCompat.setOnApplyWindowInsetsListener(calcLayout, this::applyWindowInsets);

		keyLayouts = new KeyLayoutProvider(isPaidVersion());

		calc = new CalcController(isPaidVersion());

		final CustomDataProvider customData = CustomDataProvider.getInstance(this);
		if (!isPaidVersion())
			customData.disableCustomData();

		calc.getSettings().addListener(this);

		display.attach(calc);
		keypad1.attach(calc, keyLayouts);
		keypad2.attach(calc, keyLayouts);
		calc.addKeyPressListener(this);

		display.setOnClickListener(displayClickListener);
		display.setOnLongClickListener(displayLongClickListener);

		if (isPaidVersion()) {
			DragDrop.setDropTarget(calcLayout, pasteCallback);
			PlusFeatures.install(this);
		}

		// Restores the startup-dialog queue saved by onSaveInstanceState, which is stored only
		// while the first run is not done.
		if (bundle != null) {
			firstRunDone = bundle.getBoolean("d0be0f2e6a56543c7cae952f745e1935", false);
			pendingDialogs = bundle.getIntegerArrayList("9b529dec16d17ad288e943dd2bde357f");
		}

		applySettings();

		// A recreated activity restores from its bundle; a fresh start uses the persisted state
		// store, except in dialog mode or when statePersist is off.
		if (bundle != null)
			restoreState(new BundleStore(bundle));
		else {
			if (!isDialog() && store.getBoolean("statePersist", true)) {
				restoreState(createStateStore());
			}
		}

		// Uses != so a downgrade also calls onVersionChanged, while the about dialog is queued
		// only when the code is greater.
		if (CURRENT_VERSION_CODE != lastVersionCode)
			calc.onVersionChanged();

		// A recreated activity keeps the state from its bundle; the widget's extras came back with
		// the system's copy of the intent but were applied when it was first created.
		if (bundle == null)
			handleIntentState(getIntent());

		getOnBackPressedDispatcher().addCallback(this, backCallback);

	}

	public Rect getDisplayRect() {
		return calcLayout.getLayoutRect();
	}

	/**
	 * Created lazily over the "settings" preferences and reused for the life of the activity.
	 */
	public Store getSettings() {
		if (store == null)
			store = new PreferenceStore(getSharedPreferences("settings", MODE_PRIVATE));
		return store;
	}

	/**
	 * Returns a new wrapper over the separate "state" preferences on each call, so callers must
	 * commit the one they write.
	 */
	public Store createStateStore() {
		return new PreferenceStore(getSharedPreferences("state", MODE_PRIVATE));
	}

	public void saveDisplayState() {
		display.saveSettings(store);
		store.commit();
		refreshAfterChange();
	}

	/**
	 * Locale.US keeps '.' as the decimal point so that Float.parseFloat in restoreGeometry can
	 * read the value; (0.25, 0.1, 1, 0.9, 'c') gives "0.2500/0.1000/1.0000/0.9000/c".
	 */
	public void saveGeometry(final float x1, final float y1,
			final float x2, final float y2, final char align) {
		final String key = getGeometryKey();
		final String value = String.format(Locale.US, "%.4f/%.4f/%.4f/%.4f/%c",
				Float.valueOf(x1),
				Float.valueOf(y1),
				Float.valueOf(x2),
				Float.valueOf(y2),
				Character.valueOf(align));
		store.putString(key, value).commit();
	}

	/**
	 * Settings is left out in dialog mode; Configure appears only full screen outside multi-window
	 * and is disabled with a suffix in the free version; Upgrade is added only in the free
	 * version.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);

		if (!isDialog()) {
			final MenuItem settingsItem = menu.add(0, MENU_SETTINGS, 0, R.string.menu_settings);
			settingsItem.setIcon(R.drawable.ic_menu_settings);
			settingsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		if (!isDialog() && !isMultiWindow()) {
			final MenuItem configureItem = menu.add(0, MENU_CONFIGURE, 0, R.string.menu_configure);
			if (!isPaidVersion()) {
				configureItem.setTitle(configureItem.getTitle() + " [Plus Only]");
				configureItem.setEnabled(false);
			}
			configureItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}

		final MenuItem functionsItem = menu.add(0, MENU_FUNCTIONS, 0, R.string.menu_functions);
		functionsItem.setIcon(R.drawable.ic_menu_functions);
		functionsItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		final MenuItem aboutItem = menu.add(0, MENU_ABOUT, 0, R.string.menu_about);
		aboutItem.setIcon(R.drawable.ic_menu_about);
		aboutItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		if (!isPaidVersion()) {
			final MenuItem upgradeItem = menu.add(0, MENU_UPGRADE, 0, R.string.menu_upgrade);
			upgradeItem.setIcon(R.drawable.ic_menu_upgrade);
			upgradeItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}

		return true;
	}

	/**
	 * Undoes the attach and addListener calls from onCreate, and dismisses any startup dialog
	 * without advancing the queue.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		display.detach();
		keypad1.detach();
		keypad2.detach();
		calc.removeKeyPressListener(this);
		calc.getSettings().removeListener(this);
		dismissActiveDialog();
	}

	private LabelSource getKeyMap() {
		if (keyMap == null)
			keyMap = new LabelSource(calc.getSettings());
		return keyMap;
	}

	/**
	 * Navigation keys make the layout unfocusable so focus can move between views, and they hide
	 * keyboard help. Other mapped keys, apart from Enter and modifiers, take focus back.
	 * Calculator keys are pressed only on key up.
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		if (isNavigationKey(keyCode)) {
			calcLayout.setFocusable(false);
			calcLayout.showKeyboardHelp(null);
		} else if (keyCode != KeyEvent.KEYCODE_ENTER && !KeyEvent.isModifierKey(keyCode)) {
			final KeyId key = getKeyMap().getKeyId(keyCode,
					event.getMetaState(),
					event.getDeviceId());
			if (key != null) {
				calcLayout.setFocusable(true);
				calcLayout.requestFocus();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * A mapped key is consumed: KB_HELP shows the key help, and any other key is pressed on the
	 * controller and shown on both keypads. Unmapped keys, or a null controller, fall through to
	 * the default handling.
	 */
	@Override
	public boolean onKeyUp(final int keyCode, final KeyEvent event) {

		if (calc != null) {
			final KeyId key = getKeyMap().getKeyId(keyCode,
					event.getMetaState(),
					event.getDeviceId());
			if (key != null) {
				calcLayout.setFocusable(true);
				calcLayout.requestFocus();
				if (key == KeyId.KB_HELP) {
					calcLayout.showKeyboardHelp(getKeyMap());
				} else {
					calcLayout.showKeyboardHelp(null);
					calc.pressKey(key);
					keypad1.showKeyPress(key);
					keypad2.showKeyPress(key);
				}
				return true;
			}
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		super.onNewIntent(intent);
		handleIntentState(intent);
	}

	/**
	 * Both extras are removed first so the same values are not applied again. A widget state the
	 * engine can restore wins and ends the method; otherwise a non-error widget value is entered.
	 */
	private void handleIntentState(Intent intent) {
		final CalcEngine engine = calc.getEngine();

		final Bundle widgetState = intent.getBundleExtra("widget-state");
		final String value = intent.getStringExtra("widget-value");
		intent.removeExtra("widget-state");
		intent.removeExtra("widget-value");

		if (widgetState != null) {
			final Store widgetStore = new BundleStore(widgetState);
			if (engine.canRestoreState(widgetStore)) {
				engine.restoreState(widgetStore);
				return;
			}
		}
		if (value != null) {
			final CalcValue tempValue = CalcValue.restore(value);
			if (!tempValue.isError())
				engine.enterValue(tempValue);
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		case MENU_SETTINGS:
			final Intent configIntent = new Intent(this, SettingsActivity.class);
			configIntent.putExtra("4D203A8F", isPaidVersion());
			// Passes the paid flag and whether the session came with state, so the settings screen
			// can adjust.
			configIntent.putExtra("", sessionState.hasState);
			settingsLauncher.launch(configIntent);
			return true;

		case MENU_CONFIGURE:
			calcLayout.startEditingLayout();
			return true;

		case MENU_FUNCTIONS:
			showDialog(new FunctionsDialog());
			return true;

		case MENU_ABOUT:
			// Opening about or upgrade from the menu also restarts the 28-day upgrade timer.
			recordUpgradeTime();
			showDialog(createAboutDialog());
			return true;

		case MENU_UPGRADE:
			recordUpgradeTime();
			showDialog(createUpgradeDialog());
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Dialog mode saves nothing, which matches onCreate, where the state store is not restored
		// in dialog mode.
		if (!isDialog())
			saveState();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, but queueStartupDialogs builds the queue only once and returns
		// while a dialog is showing.
		queueStartupDialogs();
		if (ViewUtils.needsRecreate(this))
			recreate();
	}

	@Override
	protected void onSaveInstanceState(final Bundle bundle) {
		super.onSaveInstanceState(bundle);
		calc.saveState(new BundleStore(bundle));
		bundle.putBoolean("d0be0f2e6a56543c7cae952f745e1935", firstRunDone);
		// The queue is saved only before the first run is done; onCreate reads it back together
		// with firstRunDone.
		if (!firstRunDone)
			bundle.putIntegerArrayList("9b529dec16d17ad288e943dd2bde357f", pendingDialogs);
		sessionState.writeBundle(bundle);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * Settings are committed to the settings store, then the calculator state goes to a separate
	 * state snapshot that is committed on its own.
	 */
	private void saveState() {

		{
			display.saveSettings(store);
			calc.saveSettings(store);
			store.commit();

			final Store snapshot = createStateStore();
			calc.saveState(snapshot);
			snapshot.commit();
		}
	}

	@Override
	public void onSettingsChanged(final long mask) {
		// 0x17 covers bits 0, 1, 2 and 4; a mask touching any of them drops the key map, while a
		// mask of 0x08 leaves it in place.
		if ((mask & 0x17L) != 0L)
			keyMap = null;
	}

	/**
	 * Codes match those queued in queueStartupDialogs; an unknown code returns null, which ends
	 * the queue.
	 */
	private BaseDialog createDialogFor(final int key) {
		switch (key) {
		case 100:
			return createAboutDialog();

		case 101:
			return createUpgradeDialog();
		default:
			return null;
		}
	}

	private ButtonDialog createUpgradeDialog() {
		final ButtonDialog upgradeDialog = new UpgradeDialog();
		upgradeDialog.setButtonListener(this::dispatchAboutDialogResult);
		return upgradeDialog;
	}

	private ButtonDialog createAboutDialog() {
		final ButtonDialog aboutDialog = new AboutDialog();
		aboutDialog.setButtonListener(this::dispatchAboutDialogResult);
		return aboutDialog;
	}

	/**
	 * The upgrade button opens the store page and leaves the dialog open; any other button
	 * dismisses it.
	 */
	private void dispatchAboutDialogResult(final BaseDialog dialog, final int result) {
		switch (result) {
		case R.string.menu_upgrade:
			openUpgradePage();
			break;
		default:
			dialog.dismiss();
			break;
		}
	}

	/**
	 * Real metrics include the system bars, so 1080x2400 gives "geometry1080x2400"; after rotation
	 * the sizes swap, so each orientation keeps its own geometry.
	 */
	public String getGeometryKey() {
		final DisplayMetrics m = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getRealMetrics(m);
		return String.format(Locale.US, "geometry%dx%d", m.widthPixels, m.heightPixels);
	}

	/**
	 * The class's simple name is the fragment tag; such dialogs are not tracked in activeDialog.
	 */
	public void showDialog(final BaseDialog dialog) {
		dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
	}

	/**
	 * keypad2 is searched before keypad1, and the fallback view is used when neither has the
	 * button.
	 */
	public View findMenuAnchor(final KeyId id, final View fallback) {
		View view = keypad2.findButton(id);
		if (view == null)
			view = keypad1.findButton(id);
		if (view == null)
			view = fallback;
		return view;
	}

	public void showDialogWithBundle(final BaseDialog dialog, final Bundle bundle) {
		dialog.setArguments(bundle);
		dialog.show(getSupportFragmentManager(), dialog.getClass().getSimpleName());
	}

	@Override
	public void setRequestedOrientation(final int orientation) {
		super.setRequestedOrientation(orientation);
	}

	/**
	 * Only these keys open UI here; the controller handles all the others itself.
	 */
	@Override
	public void onKeyPress(final KeyId id) {
		switch (id) {

		case VSTK:
			showDialog(new StackDialog());
			break;

		case TAB:
			showDialog(new TableDialog());
			break;

		case STO:
			showDialog(new StoreDialog());
			break;

		case RCL:
			showDialog(new RecallDialog());
			break;

		case ANS:
			showDialog(new AnswerDialog());
			break;

		case CONV:
			showDialog(new ConversionDialog());
			break;

		case CNST:
			showDialog(new ConstantsDialog());
			break;

		case MENU:
			showMenu();
			break;

		default:
			break;
		}
	}

	/**
	 * The paid version follows forcedOrientation, while the free version is fixed to sensor
	 * portrait with the layout forced into portrait. In both cases the controller is told the paid
	 * flag and keypadHelper is dropped for a rebuild.
	 */
	private void applyOrientation() {
		if (isPaidVersion()) {
			calcLayout.setForcePortrait(false);
			// The free version is always locked to sensor portrait.
			switch (forcedOrientation) {
			case 0:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				break;

			case 1:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
				break;

			case 2:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
				break;

			case 3:
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
				break;

			default:
				break;
			}
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			calcLayout.setForcePortrait(true);
		}

		calc.setPaidVersion(isPaidVersion(), store);

		keypadHelper = null;
	}

	/**
	 * Sets each margin to the matching system inset. On API 31 and later it then widens the
	 * margins where the display's rounded corners reach into the content. It returns CONSUMED so
	 * child views do not apply the same insets again.
	 */
	private WindowInsetsCompat applyWindowInsets(final View v, WindowInsetsCompat wi) {

		final int typeMask = WindowInsetsCompat.Type.e() | WindowInsetsCompat.Type.a();
		final Insets insets = wi.getInsets(typeMask);
		final ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) v.getLayoutParams();

		params.leftMargin = insets.left;
		params.topMargin = insets.top;
		params.rightMargin = insets.right;
		params.bottomMargin = insets.bottom;

		final WindowInsets implInsets = wi.toWindowInsets();
		// Rounded corners can only widen a margin, because each side takes the larger of the
		// system-bar inset and the corner intrusion.
		if (Build.VERSION.SDK_INT >= 31 && implInsets != null) {
			// Widen the margins so the content clears the display's rounded corners.
			if (ViewUtils.isLandscape()) {

				// In landscape the left and right margins clear the corners, measured against the
				// top or bottom inset plus the layout padding.
				final int topLeft = roundedCornerInset(implInsets, RoundedCorner.POSITION_TOP_LEFT, insets.top + calcLayout.getPaddingTop());
				final int bottomLeft = roundedCornerInset(implInsets, RoundedCorner.POSITION_BOTTOM_LEFT, insets.bottom + calcLayout.getPaddingBottom());
				params.leftMargin = Math.max(params.leftMargin, Math.max(topLeft, bottomLeft));

				final int topRight = roundedCornerInset(implInsets, RoundedCorner.POSITION_TOP_RIGHT, insets.top + calcLayout.getPaddingTop());
				final int bottomRight = roundedCornerInset(implInsets, RoundedCorner.POSITION_BOTTOM_RIGHT, insets.bottom + calcLayout.getPaddingBottom());
				params.rightMargin = Math.max(params.rightMargin, Math.max(topRight, bottomRight));

			} else {

				// In portrait the top and bottom margins clear the corners, measured against the
				// left or right inset plus the layout padding.
				final int topLeft = roundedCornerInset(implInsets, RoundedCorner.POSITION_TOP_LEFT, insets.left + calcLayout.getPaddingLeft());
				final int topRight = roundedCornerInset(implInsets, RoundedCorner.POSITION_TOP_RIGHT, insets.right + calcLayout.getPaddingRight());
				params.topMargin = Math.max(params.topMargin, Math.max(topLeft, topRight));

				final int bottomLeft = roundedCornerInset(implInsets, RoundedCorner.POSITION_BOTTOM_LEFT, insets.left + calcLayout.getPaddingLeft());
				final int bottomRight = roundedCornerInset(implInsets, RoundedCorner.POSITION_BOTTOM_RIGHT, insets.right + calcLayout.getPaddingRight());
				params.bottomMargin = Math.max(params.bottomMargin, Math.max(bottomLeft, bottomRight));

			}
		}

		v.setLayoutParams(params);

		return WindowInsetsCompat.CONSUMED;
	}

	/**
	 * Treats the corner as a circle of radius r: with clearance d on the other axis, rel = r - d,
	 * and the intrusion is r - sqrt(r² - rel²). For r = 100 and d = 40, rel = 60 and sqrt(6400) =
	 * 80, so the result is 20; d of at least r, or no corner, gives 0.
	 */
	private int roundedCornerInset(final WindowInsets insets, final int position, final int inset) {
		final RoundedCorner roundedCorner = insets.getRoundedCorner(position);
		if (roundedCorner != null) {
			final int radius = roundedCorner.getRadius();
			final int rel = radius - inset;
			if (rel > 0)
				return radius - (int) Math.round(Math.sqrt(radius * radius - rel * rel));
		}
		return 0;
	}

	/**
	 * Callback that launchDialogMode hands the prepared intent to before launching it.
	 */
	@Keep
	public interface SetupIntent {
		void run(Intent intent);
	}


}
