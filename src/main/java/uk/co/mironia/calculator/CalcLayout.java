/*
 * Custom view group that owns a display view and two keypads, sizes itself toward a wide or tall
 * shape when its parent allows, and places the three children by hand in onLayout. Padding set on
 * it is kept in a rectangle and applied during layout, with a single multi-window padding
 * replacing it in that mode. Layout also decides landscape versus portrait, which reshapes the
 * secondary keypad's grid. As the display's drag listener it toggles keypad dragging state and
 * reports row-count changes, and size changes, to the registered size listener.
 */
package uk.co.mironia.calculator;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.display.DisplayDragListener;
import uk.co.mironia.calculator.display.DisplayView;
import uk.co.mironia.calculator.keypad.Keypad;

/**
 * Main calculator layout: lays out the display and the two keypads.
 */
public class CalcLayout extends ViewGroup implements DisplayDragListener {

    private boolean keyHelpShown = false;
    /**
     * Read from resources only in onMeasure, when a dimension is not exact.
     */
    private DisplayMetrics metrics;

    private DisplayView calcDisplay;
    private Keypad keypadPrimary;
    private Keypad keypadSecondary;

    /**
     * Padding requested through setPadding; the view's real padding stays zero and onLayout insets
     * the children by these values instead.
     */
    private Rect padding;
    private View overlayView;

    /**
     * Set in onLayout from the padded area's shape, not from the device orientation.
     */
    private boolean landscape;
    private boolean forcePortrait;
    private boolean multiWindow = false;
    private boolean swapKeypads;
    /**
     * Zero or less means no fixed size; a positive value applies in onMeasure only when the
     * parent's spec allows it.
     */
    private int fixedWidth;
    private int fixedHeight;

    private CalcLayoutSizeListener sizeListener;
    private int rowsAtDragStart;

    public CalcLayout(Context context) {
        super(context);
        initChildViews(context);
    }

    public CalcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initChildViews(context);
    }

    public CalcLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initChildViews(context);
    }

    private void initChildViews(Context context) {
        calcDisplay = new DisplayView(context);
        keypadPrimary = new Keypad(context, this, true, 4, 5, 0.25f);
        keypadSecondary = new Keypad(context, this, false, 3, 6, 0.33f);
        // The display is added last, so it draws over the keypads if its current height runs past
        // the split point set in onLayout.
        addView(keypadPrimary);
        addView(keypadSecondary);
        addView(calcDisplay);
        calcDisplay.setDisplayDragListener(this);
        // Passes the current padding back through the override below, which stores it in the
        // rectangle and zeroes the framework padding.
        setPadding(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        // The rectangle can still be null when this runs during construction, so it is created on
        // first use.
        if (padding == null)
            padding = new Rect(left, top, right, bottom);
        else
            padding.set(left, top, right, bottom);
        super.setPadding(0, 0, 0, 0);
    }

    public DisplayView getCalcDisplay() {
        return calcDisplay;
    }

    public Keypad getKeypad1() {
        return keypadPrimary;
    }

    public Keypad getKeypad2() {
        return keypadSecondary;
    }

    public void setTheme(KeyboardTheme theme) {
        setBackgroundColor(theme.backgroundColor);
        calcDisplay.setTheme(theme);
        keypadPrimary.setTheme(theme);
        keypadSecondary.setTheme(theme);
    }

    public void setForcePortrait(boolean forcePortrait) {
        this.forcePortrait = forcePortrait;
        requestLayout();
    }

    public void setSwapKeypadsInLandscape(boolean swap) {
        // Re-lays out only on an actual change, unlike setForcePortrait, which requests layout on
        // every call.
        if (swap != this.swapKeypads) {
            this.swapKeypads = swap;
            requestLayout();
        }
    }

    /**
     * Only stores the size; it takes effect at the next measure pass and does not request one.
     */
    public void setFixedSize(int w, int h) {
        this.fixedWidth = w;
        this.fixedHeight = h;
    }

    public void setCalcLayoutSizeListener(CalcLayoutSizeListener sizeListener) {
        this.sizeListener = sizeListener;
    }

    public void setMultiWindow(boolean multiWindow) {
        if (multiWindow != this.multiWindow) {
            this.multiWindow = multiWindow;
            keypadPrimary.setMultiWindow(this.multiWindow);
            keypadSecondary.setMultiWindow(this.multiWindow);
            requestLayout();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        int wm = MeasureSpec.getMode(widthMeasureSpec);
        int hm = MeasureSpec.getMode(heightMeasureSpec);

        // A fixed size replaces an unspecified spec, or an at-most spec at least as large; an
        // exact spec always wins. Example: fixedWidth 600 with AT_MOST 1080 gives EXACTLY 600,
        // while AT_MOST 500 keeps the 500 limit.
        if (fixedWidth > 0
                && (wm == MeasureSpec.UNSPECIFIED || wm == MeasureSpec.AT_MOST && fixedWidth <= w)) {
            w = fixedWidth;
            wm = MeasureSpec.EXACTLY;
        }
        if (fixedHeight > 0
                && (hm == MeasureSpec.UNSPECIFIED || hm == MeasureSpec.AT_MOST && fixedHeight <= h)) {
            h = fixedHeight;
            hm = MeasureSpec.EXACTLY;
        }

        // Only dimensions that are not exact get shrunk toward a 1.6 wide or 0.66 tall
        // width-to-height ratio.
        if (wm != MeasureSpec.EXACTLY || hm != MeasureSpec.EXACTLY) {
            metrics = getContext().getResources().getDisplayMetrics();

            float aspect;
            // An unspecified side gives no shape to go by, so the screen's own shape picks the
            // ratio.
            if (wm == MeasureSpec.UNSPECIFIED || hm == MeasureSpec.UNSPECIFIED)
                aspect = metrics.widthPixels > metrics.heightPixels ? 1.6f : .66f;
            else
                aspect = w > h ? 1.6f : .66f;

            // With neither side bounded, width is capped at 80 percent of the screen width, e.g.
            // 1080 pixels gives 864.
            if (wm == MeasureSpec.UNSPECIFIED && hm == MeasureSpec.UNSPECIFIED) {
                wm = MeasureSpec.AT_MOST;
                w = metrics.widthPixels * 8 / 10;
            }
            // A lone unspecified side becomes an unbounded at-most limit, so the ratio alone sets
            // it from the other side; an oversized float product cast to int saturates at
            // Integer.MAX_VALUE.
            if (wm == MeasureSpec.UNSPECIFIED) {
                wm = MeasureSpec.AT_MOST;
                w = Integer.MAX_VALUE;
            }
            if (hm == MeasureSpec.UNSPECIFIED) {
                hm = MeasureSpec.AT_MOST;
                h = Integer.MAX_VALUE;
            }
            // both limits are taken from the sizes before either is reduced
            int maxWidth = w;
            // Example: AT_MOST 1000 by 800 picks 1.6; width stays min(1000, 1280) = 1000 and
            // height becomes min(800, 625) = 625.
            if (wm == MeasureSpec.AT_MOST) {
                w = Math.min(w, (int) (aspect * h));
            }
            if (hm == MeasureSpec.AT_MOST) {
                h = Math.min(h, (int) (maxWidth / aspect));
            }
        }

        // Children get a placeholder 200 by 200 exact measure; their real bounds come from the
        // layout calls in onLayout.
        int cw = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY);
        calcDisplay.measure(cw, ch);
        keypadPrimary.measure(cw, ch);
        keypadSecondary.measure(cw, ch);

        // The overlay, when present, is measured and later laid out to cover the whole view.
        if (overlayView != null) {
            overlayView.measure(
                MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        // In multi-window mode one resource dimension pads all four sides and the stored padding
        // is not used.
        int mwPadding = 0;
        if (multiWindow) {
            mwPadding = getResources().getDimensionPixelSize(R.dimen.multiWindowRootPadding);
        }
        int paddedLeft = multiWindow ? mwPadding : padding.left;
        int paddedRight = width - (multiWindow ? mwPadding : padding.right);
        int paddedTop = multiWindow ? mwPadding : padding.top;
        int paddedBottom = multiWindow ? mwPadding : padding.bottom;
        int w = paddedRight - paddedLeft;
        int h = height - paddedBottom - paddedTop;

        // mh caps width at three quarters of height for portrait; mw caps height at width divided
        // by 1.33 for landscape.
        int mh = (int) (.75f * h);
        int mw = (int) (w / 1.33f);

        if (forcePortrait) {
            setLandscapeOrientation(false);
        } else {
            // Compares w*w/1.33 with 0.75*h*h, so landscape means roughly wider than tall.
            // Example: 1000 by 800 gives mw 751 and mh 600; 751000 beats 480000, so landscape, and
            // height is trimmed to 751.
            setLandscapeOrientation(mw * w > mh * h);
        }

        if (landscape) {
            h = Math.min(h, mw);
        } else {
            w = Math.min(w, mh);
        }

        // Width of the side keypad column in landscape, 36 percent of the trimmed width.
        int md = (int) (.36f * w);

        // The trimmed block is centered in the padded area on both axes.
        int layoutLeft = (paddedLeft + (paddedRight - paddedLeft - w) / 2);
        int layoutTop = paddedTop + (height - paddedBottom - paddedTop - h) / 2;
        int layoutRight = layoutLeft + w;
        int layoutBottom = h + layoutTop;

        if (!landscape) {
            // Keypads start at the display's height for this width, while the display's bottom
            // uses its current height, so the two edges can differ.
            int splitOffset = layoutTop + calcDisplay.getHeightForWidth(w);
            int displayOffset = layoutTop + calcDisplay.getCurrentHeight(w);
            // The secondary keypad takes 36 percent of the space below the split and the primary
            // the rest; split 300 and bottom 1300 put the boundary at 660.
            int splitOffset2 = splitOffset + (int) (0.36f * (layoutBottom - splitOffset));

            calcDisplay.layout(layoutLeft, layoutTop, layoutRight, displayOffset);
            keypadSecondary.layout(layoutLeft, splitOffset, layoutRight, splitOffset2);
            keypadPrimary.layout(layoutLeft, splitOffset2, layoutRight, layoutBottom);

        } else if (swapKeypads) {
            // Swapped: the secondary column sits on the right and the display and primary keypad
            // share the left; the else branch mirrors this.
            int splitOffset = layoutLeft + w - md;
            int splitOffset2 = layoutTop + calcDisplay.getHeightForWidth(splitOffset-layoutLeft);
            int displayOffset = layoutTop + calcDisplay.getCurrentHeight(splitOffset-layoutLeft);

            calcDisplay.layout(layoutLeft, layoutTop, splitOffset, displayOffset);
            keypadPrimary.layout(layoutLeft, splitOffset2, splitOffset, layoutBottom);
            keypadSecondary.layout(splitOffset, layoutTop, layoutRight, layoutBottom);

        } else {
            int splitOffset = layoutLeft + md;
            int splitOffset2 = layoutTop + calcDisplay.getHeightForWidth(layoutRight-splitOffset);
            int displayOffset = layoutTop + calcDisplay.getCurrentHeight(layoutRight-splitOffset);

            calcDisplay.layout(splitOffset, layoutTop, layoutRight, displayOffset);
            keypadPrimary.layout(splitOffset, splitOffset2, layoutRight, layoutBottom);
            keypadSecondary.layout(layoutLeft, layoutTop, splitOffset, layoutBottom);

        }

        if (overlayView != null) {
            overlayView.layout(0, 0, width, height);
        }
    }

    /**
     * Landscape passes the secondary keypad's grid dimensions in reverse order from portrait,
     * whose 3, 6 matches the constructor.
     */
    private void setLandscapeOrientation(boolean landscape) {
        this.landscape = landscape;
        if (landscape) {
            keypadSecondary.setGridSize(6, 3);
        } else {
            keypadSecondary.setGridSize(3, 6);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeListener != null) {
            sizeListener.onLayoutSizeChanged(w, h);
        }
    }

    @Override
    public void onDragStarted() {
        keypadPrimary.setDisplayDragging(true);
        keypadSecondary.setDisplayDragging(true);
        rowsAtDragStart = calcDisplay.getDisplayRows();
    }

    @Override
    public void onDragEnded() {
        keypadPrimary.setDisplayDragging(false);
        keypadSecondary.setDisplayDragging(false);
        int rows = calcDisplay.getDisplayRows();
        // The listener is told only when the drag changed the row count.
        if (rows != rowsAtDragStart) {
            sizeListener.onDisplayRowsChanged(rows);
        }
    }

    public void showKeyHelp(KeyMapper keyMapper) {
        // Works as a toggle: a mapper while labels are hidden shows them; a null mapper, or any
        // call while shown, clears them, so two calls with the same mapper show then hide.
        if (keyMapper != null && !keyHelpShown) {
            keypadPrimary.setLabels(keyMapper);
            keypadSecondary.setLabels(keyMapper);
            keyHelpShown = true;
        } else {
            keypadPrimary.setLabels(null);
            keypadSecondary.setLabels(null);
            keyHelpShown = false;
        }
    }

}
