/*
 * Hosts a CalcDisplay that holds the display state and does the drawing and sizing, with this view
 * mostly forwarding calls to it. Android callbacks pass through in turn: onMeasure asks the
 * display for the height that suits a width, onSizeChanged hands over the final size, and onDraw
 * hands over the canvas. Touch handling records the x of each press. When the settings report an
 * RPN calculator, a vertical drag past the touch slop becomes a clamped drag offset on the
 * display, and an optional listener hears when the drag starts and ends.
 */
package uk.co.mironia.calculator.display;

import ui.ViewUtils;

import types.CalcType;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import androidx.annotation.Keep;

import uk.co.cylavik.calc.CalcController;
import uk.co.cylavik.calc.KeyId;
import uk.co.cylavik.calc.settings.Settings;
import uk.co.cylavik.calc.store.Store;
import uk.co.cylavik.calc.value.CalcReal;

/**
 * View for the calculator's display.
 */
public class CalcDisplayView extends View {

    private final CalcDisplay display;

    public CalcDisplayView(Context context) {
        this(context, null, 0);
    }

    public CalcDisplayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Constructor from XML.
     * @param context The current context.
     * @param attrs The attribute set.
     * @param defStyleAttr The default style.
     */
    public CalcDisplayView(Context context, AttributeSet attrs,
                           int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        ViewUtils.setHardwareAccelerated(this, false);

        display = new CalcDisplay(context, this);

        setHapticFeedbackEnabled(false);
        setSoundEffectsEnabled(false);

        // Distance in pixels, scaled for screen density, that a pointer must move before a gesture
        // counts as a drag.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Only in the layout editor preview is sample content given to the display.
        if (isInEditMode()) {
            display.dummy(12, CalcReal.parse("-3.14159265359e-999"), KeyId.ADD);
        }
    }

    public void setCalculator(CalcController calculator) {
        display.setCalculator(calculator);
    }

    public void refresh() {
        display.refresh();
    }

    public Bitmap renderBitmap(float pointScale) {
    	return display.renderBitmap(pointScale);
    }
    
    public int getRowOffset(int row) {
    	return display.getRowOffset(row);
    }
    
	public int getHeightForWidth(int width) {
		return display.getHeightForWidth(width);
	}
    
	public boolean isDragging() {
		return display.isDragging();
	}
	
	public void attachStore(Store store) {
		display.attachStore(store);
	}

	@Keep
	public DigitStyle getDigitStyle() {
		return display.getDigitStyle();
	}
	
	@Keep
	public int getDisplayRows() {
		return display.getDisplayRows();
	}

	@Keep
	public String getDisplayedValue(int row) {
		return display.getDisplayedValue(row);
	}

	@Keep
	public KeyId getGraphic() {
		return display.getGraphic();
	}
	
	@Keep
	public String[] getLabels() {
		return display.getLabels();
	}

	public float getLastClickX() {
		return lastClickX;
	}
	
    @Keep
	public String getStatusText() {
		return display.getStatusText();
	}
	
	public void detachStore(Store store) {
		display.detachStore(store);
	}
	
    public void setFrozen(boolean frozen) {
    	display.setFrozen(frozen);
    }

	@Override
    protected void onDraw(Canvas canvas) {
		display.draw(canvas);
    }

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);

		// Width falls back to 320 when unconstrained. Height uses the display's preferred height
		// for that width: it is taken as is when unconstrained, capped under AT_MOST (a limit of
		// 500 with a preferred height of 300 gives 300), and left unchanged when EXACTLY.
		if(widthMode == MeasureSpec.UNSPECIFIED) {
			width = 320;
		}
		if(heightMode == MeasureSpec.UNSPECIFIED) {
			height = display.getHeightForWidth(width);
		}
		else if (heightMode == MeasureSpec.AT_MOST) {
			height = StrictMath.min(height, display.getHeightForWidth(width));
		}
		
		setMeasuredDimension(width, height);

    }

	@Override
	protected void onSizeChanged(int w, int h, int o_w, int o_h) {
		super.onSizeChanged(w, h, o_w, o_h);
		display.setSize(w, h);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Recorded for every press, whatever the calculator type; getLastClickX exposes it.
		switch(event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			lastClickX = event.getX();
			break;
		}

		Settings settings = display.getSettings();

		// Null settings or a non-RPN type skips drag handling entirely.
		if(settings != null && settings.getCalcType() == CalcType.RPN) {
			switch(event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Raw Y is relative to the screen, so it stays a steady reference even if the view
				// moves during the drag.
				dragAnchorY = event.getRawY();
				dragStartOffset = display.getDragOffset();
				display.setDragging(false);
				break;
			case MotionEvent.ACTION_MOVE:
				float rawY = event.getRawY();

				if (!display.isDragging()) {
					if (Math.abs(
							rawY - dragAnchorY) > touchSlop) {
						// The anchor is reset near the current point: with a slop of 16, a press
						// at 100 and a move to 120, the anchor becomes 116, so the first offset is
						// start plus 4 rather than start plus 20.
						display.setDragging(true);
						// Move the anchor back by a quarter of the touch slop.
						dragAnchorY = rawY -
								(Math.signum(rawY - dragAnchorY) * touchSlop) / 4;

						// Bounds come from the drag base once per gesture and hold until it ends.
						minOffset = display.getDragLimit(
								display.getDragBase(), 1);
						maxOffset = display.getDragLimit(
								display.getDragBase(), 4);

						if (dragListener != null) {
							dragListener.onDragStart();
						}
					}
				}

				if (display.isDragging()) {
					// Offset is the starting offset plus the distance moved since the anchor,
					// truncated to int, then clamped to the bounds.
					int offset = (int)(
							dragStartOffset + (rawY - dragAnchorY));
					if (offset < minOffset) {
						offset = minOffset;
					}
					if (offset > maxOffset) {
						offset = maxOffset;
					}
					display.setDragOffset(offset);
					// Moves are consumed while dragging, so default handling never sees them.
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Only an active drag is consumed here; plain taps fall through to the default
				// handling.
				if (display.isDragging()) {
					display.setDragging(false);

					invalidate();

					if (dragListener != null) {
						dragListener.onDragEnd();
					}

					return true;
				}
				break;
			}
		}

		// If not consumed by an RPN drag, use the default handling.
		return super.onTouchEvent(event);
	}
	
	@Keep
	public boolean overflow() {
		return display.overflow();
	}
	
	@Keep
	public void setDigitStyle(DigitStyle style) {
		display.setDigitStyle(style);
	}

	public void setDisplayDragListener(DisplayDragListener dragListener) {
		this.dragListener = dragListener;
	}

	private final int touchSlop;
	private float lastClickX;
	/**
	 * Raw screen Y from which the drag distance is measured.
	 */
	private float dragAnchorY;
	private int dragStartOffset;
	/**
	 * Clamp bounds for the drag offset, set when a drag begins.
	 */
	private int minOffset;
	private int maxOffset;
	private DisplayDragListener dragListener;
	
	/**
	 * Notified once when a drag passes the slop and once when it ends on up or cancel.
	 */
	public interface DisplayDragListener {
		void onDragEnd();
		void onDragStart();
	}
}
