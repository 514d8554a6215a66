/*
 * Shows the calculator display as an Android view, handing drawing, sizing, labels, engine
 * attachment and settings persistence to a CalculatorDisplay controller built around this view.
 * Touch handling records the X of every press. In RPN mode, a vertical drag beyond the touch slop
 * sets the controller's scroll offset, clamped between the heights for one and four rows. The drag
 * listener hears when such a drag starts and ends. Measurement asks the controller what height a
 * given width needs.
 */
package uk.co.mironia.calculator.display;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import uk.co.mironia.calculator.KeyboardTheme;
import uk.co.mironia.calculator.compat.VersionCompat;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.angle.CalcReal;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.settings.SettingsStore;

public class DisplayView extends View
        implements Refreshable
{
    /**
     * The controller receives this view as its Refreshable; View already supplies invalidate and
     * requestLayout.
     */
    private final CalculatorDisplay controller = new CalculatorDisplay(this);

    /**
     * Distance in pixels a finger must travel before a move counts as a drag.
     */
    private final int touchSlop;

    private float lastClickX;
    private float touchStartY;
    /**
     * Controller height when the finger went down, the base to which drag distance is added.
     */
    private int dragStartOffset;
    /**
     * Height bounds for the current drag, computed when the drag starts.
     */
    private int minOffset;
    private int maxOffset;

    private DisplayDragListener dragListener;

    public DisplayView(Context context)
    {
        super(context);
        VersionCompat.enableSoftwareLayer(this);

        setHapticFeedbackEnabled(false);
        setSoundEffectsEnabled(false);

        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Only in a layout editor preview: seeds the display with sample content so it has
        // something to draw.
        if (isInEditMode())
        {
            controller.initialize(12, CalcReal.parse("-3.14159265359e-999"), Key.ADD);
        }
    }

    public void setEngine(CalcEngine engine)
    {
        controller.attach(engine);
    }

    public void detach()
    {
        controller.detach();
    }

    public void setDisplayDragListener(DisplayDragListener rpnDragListener)
    {
        this.dragListener = rpnDragListener;
    }

    public void setTheme(KeyboardTheme theme)
    {
        controller.setTheme(theme);
    }

    public void setDigitStyle(DisplayStyle style)
    {
        controller.setStyle(style);
    }

    public DisplayStyle getDigitStyle()
    {
        return controller.getStyle();
    }

    public String[] getLabels()
    {
        return controller.getLabels();
    }

    public Key getOperator()
    {
        return controller.getOperator();
    }

    public int getDisplayRows()
    {
        return controller.getVisibleLines();
    }

    public String getLineText(int line)
    {
        return controller.getLineText(line);
    }

    public String getStatusText()
    {
        return controller.getAnnunciatorText();
    }

    public boolean isOverflowed()
    {
        return controller.isTruncated();
    }

    public void setDragHighlight(boolean highlight)
    {
        controller.setHighlighted(highlight);
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event)
    {
        // Recorded on every press, whatever the calculator type.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            lastClickX = event.getX();
        }

        final Calculator settings = controller.getSettings();
        // Drag-to-resize applies only while the calculator is in RPN mode.
        if (settings != null && settings.getCalcType() == CalcType.RPN)
        {
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // Screen coordinates, so the distance does not depend on where the view
                    // currently sits.
                    touchStartY = event.getRawY();
                    dragStartOffset = controller.getHeight();
                    controller.setScrolling(false);
                    break;
                case MotionEvent.ACTION_MOVE:
                    float touchY = event.getRawY();
                    if (!controller.isScrolling() && Math.abs(touchY - touchStartY) > touchSlop)
                    {
                        controller.setScrolling(true);
                        // Moves the start point to a quarter slop behind the finger so the height
                        // does not jump by the whole slop. Example: slop 16, down at 100, move to
                        // 120 gives start 116, so the offset grows by 4 rather than 20.
                        touchStartY = touchY - Math.signum(touchY - touchStartY) * touchSlop / 4f;
                        minOffset = controller.computeHeightForRows(controller.getWidth(), 1);
                        maxOffset = controller.computeHeightForRows(controller.getWidth(), 4);
                        if (dragListener != null)
                            dragListener.onDragStarted();
                    }
                    if (controller.isScrolling())
                    {
                        // Example: base 200, finger 50 px below start, bounds 120..400 gives 250;
                        // moving 300 px clamps to 400.
                        int dragHeight = (int)(dragStartOffset + (touchY - touchStartY));
                        if (dragHeight < minOffset)
                            dragHeight = minOffset;
                        if (dragHeight > maxOffset)
                            dragHeight = maxOffset;
                        controller.setScrollOffset(dragHeight);
                        // Consumes move events while dragging, so the default handling never sees
                        // them.
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (controller.isScrolling())
                    {
                        controller.setScrolling(false);
                        // Redraws once the drag has ended.
                        invalidate();
                        if (dragListener != null)
                            dragListener.onDragEnded();
                        return true;
                    }
                    break;
            }
        }
        // Events not taken by a drag, including every event outside RPN mode, get the default View
        // handling.
        return super.onTouchEvent(event);
    }

    public float getLastClickX()
    {
        return lastClickX;
    }

    public boolean isDragging()
    {
        return controller.isScrolling();
    }

    public int getCurrentHeight(int width)
    {
        return controller.resolveHeight(width);
    }

    public int getHeightForWidth(int width)
    {
        return controller.computeVisibleHeight(width);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        // With no width constraint, a fixed 320 px width is assumed.
        if (widthMode == MeasureSpec.UNSPECIFIED) width = 320;

        // EXACTLY keeps the given height. AT_MOST caps it at the content height, so a limit of 500
        // with content needing 300 measures 300.
        if (heightMode == MeasureSpec.UNSPECIFIED)
            height = controller.computeVisibleHeight(width);
        else if (heightMode == MeasureSpec.AT_MOST)
            height = StrictMath.min(height, controller.computeVisibleHeight(width));

        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldWidth, int oldHeight)
    {
        super.onSizeChanged(w, h, oldWidth, oldHeight);
        // Hands the final size to the controller.
        controller.setSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        controller.draw(canvas);
    }

    public Bitmap createDragImage(float scale)
    {
        return controller.renderIcon(scale);
    }

    public void loadSettings(SettingsStore settings)
    {
        controller.loadState(settings);
    }

    public void saveSettings(SettingsStore settings)
    {
        controller.saveState(settings);
    }
}
