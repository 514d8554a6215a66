/*
 * Lays out a rows-by-columns grid of KeyPairs, each with a main key below and a flag key above,
 * and passes key presses to a CalcEngine. refreshKeys asks the BaseKeyMap for a primary or
 * alternate key grid for the current mode and binds the matching KeyStates to the buttons. It runs
 * after attach, after a grid resize, after either swap option changes, and on mode changes that
 * match the mask. onLayout splits each cell by splitRatio and widens a key over any SPAN cells to
 * its right. Clicks and long clicks go to CalcEngine.handleEvent, and performFeedback does the
 * vibration and click sound that ButtonFeedback asks for.
 */
package uk.co.mironia.calculator.keypad;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioManager;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.BaseKeyMap;
import uk.co.mironia.calculator.CalcLayout;
import uk.co.mironia.calculator.KeyMapper;
import uk.co.mironia.calculator.KeyboardTheme;
import uk.co.mironia.calculator.ScientificKeyLayout;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.engine.KeyState;
import uk.co.cylavik.engine.KeyStateMap;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.ChangeListener;

public class Keypad extends ViewGroup implements View.OnClickListener, View.OnLongClickListener, ChangeListener {
    /**
     * Raw list of KeyPair in row-major order: the pair for (row, column) is at index row * columns
     * + column.
     */
    private final List pairs = new ArrayList();
    private CalcEngine keySource;
    private BaseKeyMap layout;
    private int rows = 4;
    private int columns = 5;
    private float splitRatio = 0.25f;
    private CalcLayout calcLayout;
    /**
     * Chooses between the layout's primary key map and its alternate key map in refreshKeys.
     */
    private final boolean primaryLayout;
    private ButtonFeedback buttonFeedback;
    private float paddingX = 0;
    private float paddingY = 0;
    private Vibrator vibrator;
    private AudioManager audioManager;
    private boolean swapPercent = false;
    private boolean swapFractionDms = false;
    private boolean longClickEnabled = true;
    private boolean displayDragging = false;
    private boolean multiWindow = false;

    public Keypad(Context context, CalcLayout calcLayout, boolean primary, int rows, int columns, float split) {
        super(context);
        this.calcLayout = calcLayout;
        primaryLayout = primary;
        this.rows = rows;
        this.columns = columns;
        splitRatio = split;
        paddingX = context.getResources().getDimension(R.dimen.keypadPaddingX);
        paddingY = context.getResources().getDimension(R.dimen.keypadPaddingY);

        // The system services are not fetched in the layout editor; performFeedback checks them
        // for null.
        if (!isInEditMode()) {
            vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        }
        setGridSize(rows, columns);
    }

    public void setGridSize(int rows, int columns) {
        int n = rows * columns;
        // Also rebuilds when only the shape changes with the same count, for example from 4x5 to
        // 5x4, because the indexing in getPairAt changes. Pairs are added to or removed from the
        // end of the list, so the pairs that remain are reused.
        if (pairs.size() != n || rows != this.rows || columns != this.columns) {
            this.rows = rows;
            this.columns = columns;

            while (pairs.size() < n) {
                pairs.add(createKeyPair());
            }

            while (pairs.size() > n) {
                removeKeyPair((KeyPair) pairs.remove(pairs.size() - 1));
            }

            refreshKeys();
            requestLayout();
        }
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    private KeyPair createKeyPair() {
        KeyPair pair = new KeyPair(getContext());
        // Only bottom buttons get listeners here; top buttons get them in assignKeys, and only
        // when the flag is MENU.
        pair.bottomButton.setOnClickListener(this);
        pair.bottomButton.setOnLongClickListener(this);
        pair.bottomButton.setKeypad(this);
        pair.topButton.setKeypad(this);
        addView(pair.topButton);
        addView(pair.bottomButton);
        return pair;
    }

    private void removeKeyPair(KeyPair pair) {
        // Clears the listeners and the keypad back-reference before the views are removed.
        pair.bottomButton.setOnClickListener(null);
        pair.bottomButton.setOnLongClickListener(null);
        pair.bottomButton.setKeypad(null);
        pair.topButton.setKeypad(null);
        removeView(pair.topButton);
        removeView(pair.bottomButton);
    }

    private KeyPair getPairAt(int row, int column) {
        // Example: row 1 and column 2 with 5 columns gives index 7.
        return (KeyPair) pairs.get(row * columns + column);
    }

    public void setTheme(KeyboardTheme theme) {
        setBackgroundColor(theme.backgroundColor);

        for (KeyPair pair : (List<KeyPair>) pairs) {
            pair.bottomButton.setTheme(theme);
            pair.topButton.setTheme(theme);
        }

        invalidate();
    }

    public void attach(CalcEngine source, BaseKeyMap layout) {
        keySource = source;
        this.layout = layout;
        // Registers for mode changes; detach removes the registration.
        source.getModeManager().addListener(this);
        refreshKeys();
        requestLayout();
    }

    public void detach() {
        if (keySource != null) {
            keySource.getModeManager().removeListener(this);
        }

        keySource = null;
        layout = null;
    }

    @Override
    public void onChange(long modeFlags) {
        // Only the mode flags that alter the key layout
        if ((modeFlags & 0xbL) != 0) {
            refreshKeys();
        }
    }

    public void setDisplayDragging(boolean dragging) {
        displayDragging = dragging;

        // When dragging ends, every button recomputes its geometry and rebuilds the background it
        // skipped during the drag.
        if (!displayDragging) {
            for (KeyPair pair : (List<KeyPair>) pairs) {
                pair.bottomButton.updateGeometry();
                pair.topButton.updateGeometry();
            }
        }
    }

    public boolean isDisplayDragging() {
        return displayDragging;
    }

    public void setLongClickEnabled(boolean enabled) {
        longClickEnabled = enabled;
    }

    public boolean isLongClickEnabled() {
        return longClickEnabled;
    }

    public void setButtonFeedback(ButtonFeedback feedback) {
        buttonFeedback = feedback;
    }

    public ButtonFeedback getButtonFeedback() {
        return buttonFeedback;
    }

    public void setSwapPercent(boolean swap) {
        if (swap != swapPercent) {
            swapPercent = swap;
            refreshKeys();
        }
    }

    public boolean isSwapPercent() {
        return swapPercent;
    }

    public void setSwapFractionDms(boolean swap) {
        if (swap != swapFractionDms) {
            swapFractionDms = swap;
            refreshKeys();
        }
    }

    public boolean isSwapFractionDms() {
        return swapFractionDms;
    }

    public void setKeyPadding(float x, float y) {
        paddingX = x;
        paddingY = y;
        requestLayout();
    }

    public void setMultiWindow(boolean enabled) {
        if (enabled != multiWindow) {
            multiWindow = enabled;
            requestLayout();
        }
    }

    public CalcButton findButton(Key key) {
        for (KeyPair pair : (List<KeyPair>) pairs) {
            // Returns the first match in row-major order, checking the bottom button before the
            // top one in each pair, or null if no button has the key.
            if (pair.bottomButton.getKeyId() == key) {
                return pair.bottomButton;
            } else if (pair.topButton.getKeyId() == key) {
                return pair.topButton;
            }
        }

        return null;
    }

    public void flashKey(Key key) {
        CalcButton button = findButton(key);
        if (button != null) {
            // A 100 ms flash.
            button.flashPressed(100);
        }
    }

    public void setLabels(KeyMapper mapper) {
        // A null mapper clears every label.
        if (mapper == null) {
            for (KeyPair pair : (List<KeyPair>) pairs) {
                pair.bottomButton.setLabel(null);
                pair.topButton.setLabel(null);
            }
        } else {
            for (KeyPair pair : (List<KeyPair>) pairs) {
                pair.bottomButton.setLabel(mapper.getLabel(pair.bottomButton.getKeyId()));
                pair.topButton.setLabel(mapper.getLabel(pair.topButton.getKeyId()));
            }
        }
    }

    private void refreshKeys() {
        if (layout != null && keySource != null) {
            // The key map has two rows for each keypad row, which setButtons relies on.
            Key[][] map = primaryLayout ? layout.createKeyMap(rows, columns, keySource.getModeManager()): layout.createAltKeyMap(rows, columns, keySource.getModeManager());
            setButtons(keySource.getKeyStates().getStatesGrid(map));
        } else if (isInEditMode()) {
            KeyboardTheme.pixelTintMode = true;
            setTheme(KeyboardTheme.DEFAULT);
            Key[][] map = primaryLayout ? new ScientificKeyLayout().createKeyMap(rows, columns, new Calculator()): new ScientificKeyLayout().createAltKeyMap(rows, columns, new Calculator());
            setButtons(new KeyStateMap().getStatesGrid(map));
        }
    }

    private void setButtons(KeyState[][] map) {
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < columns; c++) {
                // Grid row 2r holds the flag keys and row 2r+1 the main keys for keypad row r.
                // Example: for r = 1, the main key comes from row 3 and the flag from row 2.
                assignKeys(getPairAt(r, c), map[r * 2 + 1][c], map[r * 2][c]);
            }
        }
        requestLayout();
    }

    private void assignKeys(KeyPair pair, KeyState key, KeyState flag) {
        // When the swap option is on and the main key is PC with OVER above it, the two change
        // places. The FRN and DMS pair below works the same way.
        if (swapPercent && key.key == Key.PC && flag.key == Key.OVER) {
            KeyState tmp = key;
            key = flag;
            flag = tmp;
        }

        if (swapFractionDms && key.key == Key.FRN && flag.key == Key.DMS) {
            KeyState tmp = key;
            key = flag;
            flag = tmp;
        }

        pair.bottomButton.bindKey(key, false);

        // A MENU flag gets a raised, clickable top button with this class as its listener. Any
        // other flag is flat and non-clickable, and its listeners are removed.
        if (flag.key == Key.MENU) {
            pair.topButton.bindKey(flag, false);
            pair.topButton.setOnClickListener(this);
            pair.topButton.setOnLongClickListener(this);
        } else {
            pair.topButton.bindKey(flag, true);
            pair.topButton.setOnClickListener(null);
            pair.topButton.setOnLongClickListener(null);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);
        int mw = MeasureSpec.getMode(widthMeasureSpec);
        int mh = MeasureSpec.getMode(heightMeasureSpec);

        // Without an exact size, asks for 64 dp for each column and each row, limited by the
        // measure spec through resolveSize.
        if (mw != MeasureSpec.EXACTLY) {
            Resources resources = getResources();
            w = resolveSize((int) (columns * 64 * resources.getDisplayMetrics().density), widthMeasureSpec);
        }

        if (mh != MeasureSpec.EXACTLY) {
            Resources resources = getResources();
            h = resolveSize((int) (rows * 64 * resources.getDisplayMetrics().density), heightMeasureSpec);
        }

        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int w = right - left - getPaddingLeft() - getPaddingRight();
        int h = bottom - top - getPaddingTop() - getPaddingBottom();
        float dx = (float) w / columns;
        float dy = (float) h / rows;
        // In multi-window mode the cell padding is dropped.
        float insetX = multiWindow ? 0 : paddingX;
        float insetY = multiWindow ? 0 : paddingY;
        KeyPair pair;

        for (int r = 0; r < rows; r++) {
            int cellTop = (int) (getPaddingTop() + dy * r + insetY);
            int cellBottom = (int) (getPaddingTop() + dy * (r + 1) - insetY);
            // The top button gets the top splitRatio share of the cell. Example: cellTop 0,
            // cellBottom 100 and ratio 0.25 give split 25.
            int split = (int) (cellTop + (cellBottom - cellTop) * splitRatio);
            int span = 1;

            // Scans right to left so that SPAN cells are counted before the key they widen.
            // Example: with SPAN in column 4, span is 2 at column 3, so column 3's right edge is
            // taken from the column 5 boundary. SPAN cells are hidden and not laid out, and span
            // resets to 1 after each real key.
            for (int c = columns - 1; c >= 0; c--) {
                pair = getPairAt(r, c);
                KeyState key = pair.bottomButton.getKey();
                if (key != null && key.key == Key.SPAN) {
                    pair.bottomButton.setVisibility(View.INVISIBLE);
                    pair.topButton.setVisibility(View.INVISIBLE);
                    span++;
                } else {
                    int cellLeft = (int) (getPaddingLeft() + dx * c + insetX);
                    int cellRight = (int) (getPaddingLeft() + dx * (c + span) - insetX);
                    pair.bottomButton.setSpan(span);
                    pair.bottomButton.layout(cellLeft, split, cellRight, cellBottom);
                    pair.topButton.layout(cellLeft, cellTop, cellRight, split);
                    span = 1;
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view instanceof CalcButton && keySource != null) {
            calcLayout.showKeyHelp(null);
            CalcButton button = (CalcButton) view;
            CalcButton pair = button.getPair();
            // The flag key goes with the main key only when the partner is flat. A MENU top button
            // and the key below it both have raised partners, so either click sends just its own
            // key with a null flag.
            if (pair.isFlat()) {
                keySource.handleEvent(button.getKey(), pair.getKey(), false);
            } else {
                keySource.handleEvent(button.getKey(), null, false);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (view instanceof CalcButton && keySource != null && longClickEnabled) {
            calcLayout.showKeyHelp(null);
            CalcButton button = (CalcButton) view;
            CalcButton pair = button.getPair();
            // Acts only when the partner is flat and holds a real flag. It then gives long-click
            // feedback, flashes the flag for 200 ms and returns true to consume the press;
            // otherwise it returns false and the press is not consumed.
            if (pair.isFlat()) {
                KeyState flag = pair.getKey();
                if (flag != null && flag.key != Key.NONE) {
                    performFeedback(true);
                    pair.flashPressed(200);
                    keySource.handleEvent(button.getKey(), flag, true);
                    return true;
                }
            }
        }

        return false;
    }

    public void performFeedback(boolean isLongClick) {
        if (buttonFeedback != null) {
            // No vibration when the length is 0. An exception from vibrate is caught, so the click
            // sound still plays.
            if (buttonFeedback.vibrateMillis > 0 && vibrator != null) {
                try {
                    vibrator.vibrate(buttonFeedback.vibrateMillis);
                } catch (Exception ex) {
                }
            }

            if (audioManager != null && buttonFeedback.shouldPlaySound(getContext(), isLongClick)) {
                // Plays the standard key-click effect at half volume.
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK, 0.5f);
            }
        }
    }
}
