/*
 * Draws the shifted-function icon above a calculator button and can briefly highlight it. Keypad
 * sets the key, the button and the theme, and onSizeChanged works out the centre, scale and
 * highlight rectangle that onDraw uses. flash sets highlighted and posts unhighlightTask to run
 * 200 ms later.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import uk.co.mironia.calculator.ButtonHelper;
import uk.co.mironia.calculator.CalcMode;
import uk.co.mironia.calculator.PaintFactory;
import uk.co.mironia.calculator.keys.Key;

public class ShiftLegend extends View {

	/**
	 * Static, so every legend shares this one highlight colour; applyTheme changes it for all of
	 * them.
	 */
	private static final Paint paint = PaintFactory.create(0xff00c000);

	private Key legendKey = null;
	private boolean active = false;
    private CalcButton button;

	private int centerX = 0;
	private int centerY = 0;
	private float scale = 1;
    /**
     * Set by flash; while true, onDraw paints a rounded rectangle behind the icon.
     */
    boolean highlighted = false;
    private final RectF bounds = new RectF();
    private float cornerRadius;
    private final Runnable unhighlightTask = new LegendHideTask(this);

	public ShiftLegend(Context context) {
		super(context);
        ButtonHelper.setup(this);
	}

	public ShiftLegend(Context context, AttributeSet attrs) {
		super(context, attrs);
        ButtonHelper.setup(this);
    }

	public ShiftLegend(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
        ButtonHelper.setup(this);
	}
	
	public static void applyTheme(final CalcMode mode) {
    	paint.setColor(mode.legendHighlight);
	}
	
	/**
	 * @param legendKey the key to show as legend
	 */
	public final void setLegendKey(Key legendKey) {
		// Redraws only when the key changes. Any key assigned here is marked shownAsLegend, and
		// the mark is never cleared.
		if (legendKey != this.legendKey) {
			this.legendKey = legendKey;
            if (this.legendKey != null) {
                this.legendKey.shownAsLegend = true;
            }
			invalidate();
		}
	}

	public final Key getLegendKey() {
		return legendKey;
	}

    public final void setButton(CalcButton button) {
        this.button = button;
    }

    public final CalcButton getButton() {
        return button;
    }

	/**
	 * Redraws only when the key's active state has changed; a null key leaves the view as it is.
	 */
	public final void updateActive() {
		if (legendKey != null) {
			if (active != legendKey.isActive()) {
				active = legendKey.isActive();
				invalidate();
			}
		}
	}
	
	public final void flash() {
        // legendKey must not be null here. The highlight is cleared by unhighlightTask after 200
        // ms.
        if (legendKey.isActive()) {
            highlighted = true;
            invalidate();
            postDelayed(unhighlightTask, 200);
        }
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		centerX = w/2;
		centerY = h/2;
		// Icons are drawn in a space 128 units tall, so a 32px high legend scales them by 0.25.
		scale = ((float) h)/128f;
        // The highlight leaves 10% of the width free on each side, and its corner radius is 15% of
        // the height.
        bounds.set(w * 0.1f, 0f, w * 0.9f, h);
        cornerRadius = h * 0.15f;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// NONE and null draw nothing at all, not even the highlight.
		if (legendKey != null && legendKey != Key.NONE) {
            if (highlighted) {
                canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, paint);
            }
			canvas.translate(centerX, centerY);
			canvas.scale(scale, scale);
			OperatorIcon.draw(legendKey, canvas);
		}
	}
}
