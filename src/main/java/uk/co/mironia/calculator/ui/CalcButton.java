/*
 * A custom view draws one calculator key. Its Key comes from a layout attribute or setKey, and the
 * CalcMode supplies the colours and style. A KeyDrawable background shows the key colour and
 * reflects pressed and focus state. onSizeChanged works out a scale and centre offset so that
 * onDraw can hand a translated, scaled canvas to OperatorIcon.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import uk.co.mironia.RealCalc.Styleables;
import uk.co.mironia.calculator.ButtonHelper;
import uk.co.mironia.calculator.CalcActivity;
import uk.co.mironia.calculator.CalcMode;
import uk.co.mironia.calculator.keypad.Key;

public class CalcButton extends View {
	
	private Key key = null;
	private int widthUnits = 1;
	private boolean checked = false;
	private boolean focused = false;
	private boolean pressed = false;
	private final KeyDrawable keyDrawable;
	private CalcMode mode = CalcMode.DEFAULT;
	
	private float scale = 1.0F;
	private float pressOffset = 1.0F;
	private float offsetX = 0.0F;
	private float offsetY = 0.0F;
	
	private ShiftLegend legend = null;
	/**
	 * The field initializer runs after the View constructor has set the context, so getResources
	 * is usable here.
	 */
	private final float density = getResources().getDisplayMetrics().density;
	
	public CalcButton(Context context) {
		super(context);
		setFocusable(true);
		setHapticFeedbackEnabled(false);
		keyDrawable = new KeyDrawable(getResources());
		// These initial colours hold until setKey or setMode replaces them.
		keyDrawable.setColors(-12829636, -1154048, -16728064);
		setBackgroundDrawable(keyDrawable);
		ButtonHelper.setup(this);
	}

	public CalcButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setFocusable(true);
		setHapticFeedbackEnabled(false);
		keyDrawable = new KeyDrawable(getResources());
		keyDrawable.setColors(-12829636, -1154048, -16728064);
		setBackgroundDrawable(keyDrawable);
		ButtonHelper.setup(this);
		applyAttributes(attrs);
	}
	
	public CalcButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setFocusable(true);
		setHapticFeedbackEnabled(false);
		keyDrawable = new KeyDrawable(getResources());
		keyDrawable.setColors(-12829636, -1154048, -16728064);
		setBackgroundDrawable(keyDrawable);
		ButtonHelper.setup(this);
		applyAttributes(attrs);		
	}
	
	private void applyAttributes(AttributeSet attrs) {
		if (null != attrs) {
			TypedArray styledAttrs = getContext().obtainStyledAttributes(attrs, Styleables.CALC_BUTTON);
			
			// Styleable index 0 holds the key name, which Key.forName resolves.
			String key = styledAttrs.getString(0);
			if (key != null) {
				setKey(Key.forName(key));
			}
			styledAttrs.recycle();
		}
	}

	public final void setMode(CalcMode mode) {
		this.mode = mode;
		// A key's own colour takes precedence over the mode's, while the pressed and focus colours
		// always come from the mode.
		int c = key != null ? key.keyColor : mode.keyColor;
		keyDrawable.setColors(c, mode.pressedColor, mode.focusColor);
		keyDrawable.setStyle(mode.keyStyle);
		invalidate();
	}
	
	public final void setKey(Key key) {
		// Setting the same key again does nothing. Setting null keeps the previous widthUnits and
		// reverts to the mode colour. Assigning a key clears its flagged field.
		if (key != this.key) {
			this.key = key;
			int c = mode.keyColor;
			if (this.key != null) {
				this.key.flagged = false;
				// A new widthUnits only affects drawing after the next onSizeChanged, because
				// scale is computed there.
				this.widthUnits = this.key.widthUnits;
				c = key.keyColor;
			}
			
			keyDrawable.setColors(c, mode.pressedColor, mode.focusColor);
			invalidate();
		}
	}
	
	public final Key getKey() {
		return key;
	}
	
	public final void setLegend(ShiftLegend legend) {
		this.legend = legend;
	}
	
	public final ShiftLegend getLegend() {
		return this.legend;
	}

	public final void syncChecked() {
		// The view is redrawn only when the key's checked state differs from the cached copy.
		if (key != null && checked != key.isChecked()) {
			checked = key.isChecked();
			invalidate();
		}
	}
	
	@Override
	protected void onFocusChanged(boolean gainFocus, int direction, Rect prevRect) {
		focused = gainFocus;
		keyDrawable.setState(pressed, focused);
		invalidate();
		super.onFocusChanged(gainFocus, direction, prevRect);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// The activity is notified on every touch-down before the press state is updated.
			CalcActivity.onKeyPressed();
			pressed = true;
			keyDrawable.setState(pressed, focused);
			invalidate();
		}
		else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
			pressed = false;
			keyDrawable.setState(pressed, focused);
			invalidate();
		}
		// The super call still performs click handling; its result is returned unchanged.
		return super.onTouchEvent(event);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		super.onSizeChanged(w, h, oldW, oldH);
		// Zero-sized layout passes are skipped, keeping the previous scale and offsets.
		if (w > 0 && h > 0) {
			pressOffset = density * 0.8F;
			// The origin is placed at the centre less half the press offset, and the pressed
			// translate in onDraw adds the full offset on top of that.
			offsetX = (w - pressOffset) / 2.0F;
			offsetY = (h - pressOffset) / 2.0F;			
			// A key occupies a 300 by 200 unit design per width unit. For example, w=900, h=200
			// and widthUnits=1 gives min(3, 1) = 1, so the height limits the scale.
			scale = Math.min(w / 300.0F / widthUnits, h / 200.0F);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// A pressed key is drawn shifted down and right by pressOffset before centring and scaling.
		if (pressed)
			canvas.translate(pressOffset, pressOffset);
		
		if (key != null) {
			canvas.translate(offsetX, offsetY);
			canvas.scale(scale, scale);
			OperatorIcon.draw(key, canvas);
		}
	}

	
}
