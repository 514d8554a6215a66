/*
 * Draws one keypad key from a KeyState through the theme's renderer, and registers as that key's
 * listener so that visibility and geometry follow status changes. A button is either raised, with
 * a theme-built state background that takes clicks, or flat: a non-clickable label for the flag
 * key of a KeyPair, which shows a rounded highlight only while flashPressed has set pressed.
 * updateGeometry works out the icon centre, scale and highlight bounds whenever the size, theme,
 * key or status changes, and onDraw uses them. flashPressed shows a pressed look and posts
 * releaseTask, which clears it after the given delay.
 */
package uk.co.mironia.calculator.keypad;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.KeyboardTheme;
import uk.co.mironia.calculator.PaintUtils;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.engine.KeyState;
import uk.co.cylavik.engine.KeyStatus;
import uk.co.cylavik.engine.KeyStatusListener;

public class CalcButton extends View implements KeyStatusListener {
    /**
     * Static, so every button shares it, and each setTheme call recolours it for all buttons.
     */
    private static final Paint highlightPaint = PaintUtils.createFillPaint(Color.TRANSPARENT);
    private static final Paint overlayPaint = PaintUtils.createFillPaint(0xf0303030);
    private static final Paint outlinePaint = PaintUtils.createStrokePaint(Color.WHITE, 0);

    private Keypad keypad;
    private int enabledColor;
    private int disabledColor;
    private KeyboardTheme theme;
    private KeyState key;
    private boolean flat;
    private int flatColor;
    private CalcButton pair;
    private int span = 1;
    private float iconX = 0;
    private float iconY = 0;
    private float scale = 1.0f;
    private float pressOffset;
    private float gap;
    private float cornerRadius;
    boolean pressed = false;
    private Object label = null;
    private final RectF bounds = new RectF();
    /**
     * Read once, by the first button constructed, and shared by all buttons; 0 means it has not
     * been read yet.
     */
    private static float density = 0;

    public CalcButton(Context context) {
        super(context);

        if (density == 0) {
            density = getResources().getDisplayMetrics().density;
        }
        // releaseTask is final and declared at the end of the class, so both constructors must
        // assign it.
        releaseTask = new PressResetTask(this);

        VersionCompat.enableSoftwareLayer(this);
    }

    public CalcButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CalcButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        if (density == 0) {
            density = getResources().getDisplayMetrics().density;
        }
        releaseTask = new PressResetTask(this);

        VersionCompat.enableSoftwareLayer(this);
    }

    public void setKeypad(Keypad keypad) {
        this.keypad = keypad;
    }

    public void bindKey(KeyState key, boolean flat) {
        // Rebinds only when the key object or the flat flag changes, so repeated refreshes with
        // the same state skip listener registration and geometry work. The system's haptic and
        // click sounds are turned off, and raised buttons get feedback from Keypad.performFeedback
        // on touch-down instead.
        if (key != this.key || flat != this.flat) {
            this.flat = flat;
            setClickable(!flat);
            setFocusable(!flat);
            setHapticFeedbackEnabled(false);
            setSoundEffectsEnabled(false);
            this.key = key;
            this.key.setListener(this);
            this.key.setHighlighted(flat);
            // Hidden keys become INVISIBLE rather than GONE.
            setVisibility(key.getStatus() == KeyStatus.HIDDEN ? View.INVISIBLE : View.VISIBLE);
            updateGeometry();
        }
    }

    public KeyState getKey() {
        return key;
    }

    public Key getKeyId() {
        return key.key;
    }

    public boolean isFlat() {
        return flat;
    }

    public void setPair(CalcButton button) {
        pair = button;
    }

    public CalcButton getPair() {
        return pair;
    }

    public void setSpan(int span) {
        this.span = span;
    }

    public int getSpan() {
        return span;
    }

    public void flashPressed(int duration) {
        // Only enabled keys flash. Flat buttons set pressed, which onDraw turns into the
        // highlight, and raised buttons push the pressed-enabled state into their background
        // drawable. releaseTask undoes either one after duration milliseconds.
        if (key.getStatus() == KeyStatus.ENABLED) {
            if (flat) {
                pressed = true;
            } else {
                Drawable bg = getBackground();
                if (bg != null) {
                    bg.setState(PRESSED_ENABLED_STATE_SET);
                }
            }
            invalidate();
            postDelayed(releaseTask, duration);
        }
    }

    public void setLabel(Object label) {
        // Compares references, so an equal but different String still causes a redraw.
        if (label != this.label) {
            this.label = label;
            invalidate();
        }
    }

    public void setTheme(KeyboardTheme theme) {
        this.theme = theme;
        // Flat keys draw in the accent colour and disabled keys in the border colour. The colour
        // for enabled raised keys is set for each key later, in buildBackground.
        flatColor = theme.accentColor;
        disabledColor = theme.borderColor;
        highlightPaint.setColor(theme.pressedColor);
        updateGeometry();
    }

    @Override
    public void onStatusChanged(KeyStatus status) {
        setVisibility(status == KeyStatus.HIDDEN ? View.INVISIBLE : View.VISIBLE);
        updateGeometry();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only raised buttons give feedback, once on ACTION_DOWN. The event still goes to the
        // superclass so that click and long-click handling go on as normal.
        if (!flat && keypad != null && event.getAction() == MotionEvent.ACTION_DOWN) {
            keypad.performFeedback(false);
        }

        return super.onTouchEvent(event);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateGeometry();
    }

    public void updateGeometry() {
        int w = getWidth();
        int h = getHeight();

        // Does nothing until the view has a size; a zero width or height would give a zero scale.
        if (w > 0 && h > 0) {
            // Raised buttons keep a 1.6 dp gap, the icon centre is the middle of the area left
            // after taking it off, and a press shifts drawing by half the gap. Example: w = 200 at
            // density 2 gives gap 3.2, iconX 98.4 and pressOffset 1.6. Flat buttons have no gap
            // and no shift.
            gap = flat ? 0 : 1.6f * density;
            pressOffset = gap * 0.5f;
            iconX = (w - gap) * 0.5f;
            iconY = (h - gap) * 0.5f;
            if (flat) {
                // Flat labels scale with height only, so a height of 64 gives scale 0.5. The
                // highlight is inset by 10% of the width on each side.
                scale = (float) h / 128.0f;
                bounds.set(0.1f * w, 0, 0.9f * w, h);
                cornerRadius = 0.05f * w;
                setBackgroundDrawable(null);
            } else {
                // Raised keys fit a 300 by 200 design cell for each column they span. Example: w =
                // 600, span = 2 and h = 100 give min(1.0, 0.5) = 0.5.
                scale = Math.min((float) w / (300.0f * span), (float) h / 200.0f);
                bounds.set(0.03f * w, 0.05f * h, 0.97f * w, 0.95f * h);
                cornerRadius = 0.05f * w;

                // The background bitmap is not rebuilt while the display is being dragged;
                // Keypad.setDisplayDragging(false) calls updateGeometry again to catch up.
                if (keypad == null || !keypad.isDisplayDragging()) {
                    buildBackground(w, h);
                }
            }

            // outlinePaint is static, so this sets a 1 dp stroke for every button.
            outlinePaint.setStrokeWidth(density);
            invalidate();
        }
    }

    @SuppressWarnings("deprecation")
    private void buildBackground(int w, int h) {
        if (w > 0 && h > 0) {
            // Without a theme, a background is built only in the layout editor, where a preview
            // bitmap is made from the fill drawable at alpha 64 with the overlay drawable drawn on
            // top.
            if (theme != null) {
                Key keyId = key == null ? null: key.key;

                Resources resources = getResources();
                int keyFillColor = theme.getKeyFillColor(keyId);
                // The colour for enabled raised keys comes from the theme for this particular key.
                enabledColor = theme.getSymbolColor(keyId);
                setBackgroundDrawable(theme.createStateDrawable(resources, w, h, keyFillColor));
            } else if (isInEditMode()) {
                Resources resources = getResources();
                Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Drawable fill = resources.getDrawable(R.drawable.key_fill_normal);
                Drawable over = resources.getDrawable(R.drawable.key_over_normal);
                Canvas canvas = new Canvas(bitmap);
                fill.setBounds(0, 0, w, h);
                fill.setAlpha(64);
                fill.draw(canvas);
                over.setBounds(0, 0, w, h);
                over.draw(canvas);
                setBackgroundDrawable(new BitmapDrawable(bitmap));
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (key != null && theme != null) {
            // The highlight is drawn only for a flat button flashed by flashPressed whose key is
            // not NONE.
            if (flat && pressed && key.key != Key.NONE) {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, highlightPaint);
            }

            // isPressed is the View's own touch-pressed state, which is separate from the pressed
            // field.
            if (isPressed()) {
                canvas.translate(pressOffset, pressOffset);
            }

            // Any status other than ENABLED draws in the disabled colour.
            if (key.getStatus() == KeyStatus.ENABLED) {
                int color = flat ? flatColor: enabledColor;
                theme.renderer.drawKey(key.key, canvas, color, iconX, iconY, scale);
            } else {
                theme.renderer.drawKey(key.key, canvas, disabledColor, iconX, iconY, scale);
            }

            // A label covers the key with a dark overlay and a white outline. A String label is
            // then drawn as text, and a Key label as that key's symbol; a label of any other type
            // gets only the overlay and outline.
            if (label != null) {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, overlayPaint);
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, outlinePaint);

                if (label instanceof String) {
                    theme.renderer.drawLabel((String) label, canvas, Color.WHITE, iconX, iconY, scale);
                } else if (label instanceof Key) {
                    theme.renderer.drawKey((Key) label, canvas, Color.WHITE, iconX, iconY, scale);
                }
            }
        }
    }

    /**
     * Posted by flashPressed; it points back at this button.
     */
    private final Runnable releaseTask;
}
