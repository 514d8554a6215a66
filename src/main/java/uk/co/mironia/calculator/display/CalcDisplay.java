/*
 * Draws a calculator screen onto an Android Canvas: a bevelled frame, a line of status
 * annunciators, up to four rows of formatted values with an optional exponent area, per-row stack
 * labels and an icon for the active key. A controller pushes state through the DisplayListener
 * callbacks, which fill per-row text buffers and flags and request a redraw. Painting happens in
 * drawTo, which first runs layoutDisplay if layoutDirty is set. Layout constants are in reference
 * units for a 320-wide display and are multiplied by width/320. Settings and the digit style
 * choose the digit renderers and row height in rebuildRenderers, which does nothing until attach
 * (or dummy) has supplied settings.
 */
package uk.co.mironia.calculator.display;

import drawing.DrawUtils;

import digits.DigitRenderer;
import digits.DotDigitRenderer;
import digits.LcdDigitRenderer;
import digits.StandardDigitRenderer;

import calcdisplay.AnnunciatorState;
import calcdisplay.DisplayListener;

import modes.AutoRepeatMode;
import modes.CalcType;
import modes.RpnStyle;
import modes.SeparatorChar;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;

import androidx.annotation.Keep;
import androidx.core.content.res.ResourcesCompat;

import java.util.Arrays;

import viewutils.ViewUtils;
import uk.co.mironia.calculator.R;
import uk.co.mironia.calculator.Legend;
import uk.co.cylavik.calc.CalcController;
import uk.co.cylavik.calc.CalcEntry;
import uk.co.cylavik.calc.KeyId;
import uk.co.cylavik.calc.math.ValueFormat;
import uk.co.cylavik.calc.settings.Settings;
import uk.co.cylavik.calc.store.Store;
import uk.co.cylavik.calc.value.CalcValue;

/**
 * Renders the calculator display.
 */
public class CalcDisplay implements DisplayListener {
    /**
     * Text sizes in reference units; layoutDisplay multiplies them by the scale factor, so at
     * width 640 the main text becomes 40 pixels.
     */
    private static final float FONT_SIZE = 20;
    private static final float FONT_SIZE_SMALL = 12;

    /**
     * Base margin in reference units; the frame border and most gaps are one or two of these.
     */
    private static final float ROW_SPACING = 3;
    private static final float HEADER_HEIGHT = 9;
    private static final float STACK_Y = 5;

    /**
     * Every reference-unit constant assumes this display width; getScaleFactor divides the real
     * pixel width by it.
     */
    private static final float REFERENCE_WIDTH = 320;

    /**
     * Upper limit used by scaleFor on row height once more than two rows are shown.
     */
    private static final float MAX_ROW_HEIGHT = 32;
    /**
     * Target width of the mantissa plus the half-height exponent area; rebuildRenderers divides it
     * by their combined aspect to get baseRowHeight.
     */
    private static final float VALUE_WIDTH = 280;

    /**
     * Number of rows drawTo paints while frozen, whatever rowCount is; the clip keeps them below
     * the annunciators.
     */
    private static final float FROZEN_ROW_COUNT = 4;

    private static final float KEY_ICON_WIDTH = 22;
    private static final float KEY_ICON_LINE_WIDTH = 1.1f;

    /**
     * Placeholder prompts shown by setPendingPrompts; after the delay in milliseconds, clearPend
     * removes them.
     */
    private static final String CLEAR_TEXT_X = "X?";
    private static final String CLEAR_TEXT_Y = "Y?";
    private static final long CLEAR_PEND_DELAY = 1000;

    private static final String EXP_MULTIPLIER = "x10";

    /**
     * Pixel size of the display, set by setSize; these defaults apply until the first call.
     */
    private int width = (int) REFERENCE_WIDTH;
    private int height = 40;

    private Settings settings;
    private CalcController ctlr;
    private DigitRenderer primaryRenderer, secondaryRenderer;
    /**
     * Row height in reference units, produced by scaleFor; the small initial value is replaced
     * once rebuildRenderers or setFrozenValue runs.
     */
    private float rowScale = 0.1f;
    /**
     * Pixel height adopted while frozen; setFrozen resets it to zero when freezing starts.
     */
    private int frozenValue;
    /**
     * Rows drawn when not frozen: rpnView in RPN mode, otherwise 1.
     */
    private int rowCount = 1;
    private boolean frozen;
    private boolean basicMode;
    /**
     * Requested RPN row count; load passes bounds 1 and 4 when reading it.
     */
    private int rpnView = 2;
    /**
     * True while the "X?" or "Y?" placeholder is showing on row 0 or 1; clearDisplay ignores that
     * row until the flag is dropped.
     */
    private boolean xPending, yPending;
    /**
     * True while row 0 holds an entry in progress; drawRow then passes mode 1 to the primary
     * renderer.
     */
    private boolean entryActive;
    private DigitStyle digitStyle = DigitStyle.LCD;
    private KeyId activeKey;
    private boolean highlighted;
    /**
     * Set when any value drawn since the last reset did not fit its renderer.
     */
    private boolean overflowed;

    private boolean hasSecondary = true;
    /**
     * Set by any size or renderer change; drawTo and getBitmap run layoutDisplay once and clear
     * it, so layout cost is paid only when needed.
     */
    private boolean layoutDirty;

    /**
     * Pixel size of the main value area in one row.
     */
    private float cellWidth = 1, cellHeight = 1;
    private float contentTop;  //  Y offset of the bottom edge of the first (X) row
    /**
     * Pixel distance between rows; drawTo moves the canvas up by this after each row.
     */
    private float rowStep;
    /**
     * Top of the clip used while frozen, so rows cannot paint over the annunciators.
     */
    private float clipTop;

    /**
     * The maximum number of rows of content, from zero upwards.
     */
    private final int MAX_ROWS = 3;

    /**
     * One formatted text per row, index 0 being X; the builders are reused and emptied with
     * setLength(0).
     */
    private final StringBuilder[] buffers = new StringBuilder[MAX_ROWS + 1];

    /**
     * Stack label per row, null meaning none; cleared entirely when the calculator is not RPN.
     */
    private final String[] stackLines = new String[MAX_ROWS + 1];

    /**
     * When true, drawRow draws the whole row text with mode 2 and no exponent split; used for
     * format failures and placeholders.
     */
    private final boolean[] errors = new boolean[MAX_ROWS + 1];

    /**
     * Status text built by updateAnnunciators from fixed-width fields; annunciatorDescription is
     * built alongside it with matching column widths and is cleared at the same time.
     */
    private final StringBuilder annunciators = new StringBuilder(64);
    private final StringBuilder annunciatorDescription = new StringBuilder(64);

    /**
     * Bevel polygons for the top-left and bottom-right border, rebuilt in layoutDisplay whenever
     * the size changes.
     */
    private Path frameTop = new Path();
    private Path frameBottom = new Path();

    private final RectF headerRect = new RectF();
    private final RectF valueRect = new RectF();
    private final RectF secondaryRect = new RectF();
    private final RectF secondaryLabelRect = new RectF();
    private final RectF keyRect = new RectF();
    /**
     * Baseline start of stack labels, relative to each row's translated origin.
     */
    private final PointF stackOrigin = new PointF();
    private Path keyIconPath = new Path();

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this object, so
     * clearPend runs on that thread.
     */
    private final Handler delayTimer = new Handler();
    /**
     * Each flag is dropped before clearDisplay is called, because clearDisplay returns early while
     * its row is pending.
     */
    private final Runnable clearPend = () -> {
        if (xPending) {
            xPending = false;
            clearDisplay(0);
        }
        if (yPending) {
            yPending = false;
            clearDisplay(1);
        }
    };

    private CalcDisplayView view;
    private final Legend legend;

    /**
     * Colours are filled in from resources by the constructor.
     */
    private Paint bgPaint = DrawUtils.createPaint(0);
    private Paint topBorderFillPaint = DrawUtils.createPaint(0);
    private Paint bottomBorderFillPaint = DrawUtils.createPaint(0);
    private Paint textPaint = new Paint();
    private Paint smallTextPaint = new Paint();
    private Paint strokePaint = new Paint();
    private final Paint highlightPaint = DrawUtils.createPaint(Color.RED);
    private final Paint borderPaint = DrawUtils.createStrokePaint(Color.BLACK, 1);

    private int textColour;

    /**
     * Allocates the row buffers that the callbacks write into and sets paints from resource
     * colours; text sizes here are reference values until layoutDisplay scales them.
     */
    public CalcDisplay(Context context, CalcDisplayView view) {
        this.view = view;
        this.legend = Legend.getInstance(context);
        for (int i = 0; i < buffers.length; i++) {
            buffers[i] = new StringBuilder();
        }
        Resources res = context.getResources();

        topBorderFillPaint.setColor(ResourcesCompat.getColor(res, R.color.displayBorderTop, null));
        bottomBorderFillPaint.setColor(ResourcesCompat.getColor(res, R.color.displayBorderBottom, null));
        bgPaint.setColor(ResourcesCompat.getColor(res, R.color.displayBackground, null));
        textColour = ResourcesCompat.getColor(res, R.color.displayText, null);
        textPaint.setColor(textColour);
        textPaint.setTypeface(legend.defaultTypeface);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(FONT_SIZE);

        smallTextPaint.setColor(textColour);
        smallTextPaint.setTypeface(legend.iconTypeface);
        smallTextPaint.setTextAlign(Paint.Align.LEFT);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTextSize(FONT_SIZE_SMALL);

        strokePaint.setColor(textColour);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);
    }

    /**
     * The view may be null, so state changes can be made without a view.
     */
    private void invalidateView() {
        if (view != null) {
            view.invalidate();
        }
    }

    /**
     * For example, width 640 gives 640 / 320 = 2.
     */
    private float getScaleFactor() {
        return (width / REFERENCE_WIDTH);
    }

    /**
     * Converts the reference layout to pixels. Row rectangles are placed with their bottom edge at
     * y = 0, and drawTo translates the canvas to each row. Example at width 640 and height 108:
     * scale 2, margin 6, border 12, header 18, contentTop 96.
     */
    private void layoutDisplay() {
        float scale = getScaleFactor();
        float margin = ROW_SPACING * scale;

        // The X row's bottom edge sits two margins above the bottom edge: one for the frame and
        // one for a gap.
        contentTop = height - margin - margin;

        float borderThickness = margin + margin;
        float headerHeight = HEADER_HEIGHT * scale;

        headerRect.set(borderThickness, borderThickness, width - borderThickness,
                borderThickness + headerHeight);

        // Basic mode has no header, so the clip can start near the top frame.
        if (basicMode) {
            clipTop = margin * 0.5f + margin;
        }
        else {
            //  Clip region just beneath the annunciators
            clipTop = borderThickness + headerHeight + margin * 0.5f;
        }

        // For example, rowScale 30 at scale 2 gives a 60-pixel cell, and an aspect of 5 makes it
        // 300 pixels wide.
        cellHeight = rowScale * scale;
        cellWidth = cellHeight * primaryRenderer.getAspect();

        float digitHeight = cellHeight / 2;
        // The exponent area is half the row height, so its width is its aspect times that half
        // height.
        float rightWidth = secondaryRenderer.getAspect() * digitHeight;
        rowStep = cellHeight + margin;

        // Right edge of the content, one margin inside each side.
        float available = width - margin - margin;
        // With an exponent area, the mantissa ends one margin left of the split, the exponent
        // occupies the top half of the row to the right of it, and the "x10" label sits below the
        // exponent.
        if (hasSecondary) {
            float split = available - rightWidth;
            float valueRight = split - margin;
            valueRect.set(valueRight - cellWidth, -cellHeight,
                    valueRight, 0);
            secondaryRect.set(split, valueRect.top, available,
                    digitHeight + valueRect.top);
            float secondaryLabelOffset = margin * 0.5f;
            secondaryLabelRect.set(secondaryRect.left,
                    secondaryRect.bottom + secondaryLabelOffset, available,
                    secondaryRect.bottom + secondaryLabelOffset + headerHeight);

            primaryRenderer.setBounds(valueRect);
            secondaryRenderer.setBounds(secondaryRect);
        }
        else {
            // Without an exponent area the mantissa is flush with the right edge.
            valueRect.set(available - cellWidth, -cellHeight, available, 0);
            primaryRenderer.setBounds(valueRect);
        }

        // Stack labels start at the left border, STACK_Y reference units above each row's bottom.
        stackOrigin.set(borderThickness, -STACK_Y * scale);
        float iconBoxSize = KEY_ICON_WIDTH * scale;
        // The key icon box is square, at the left border, with its bottom on the X row's bottom
        // edge.
        keyRect.set(borderThickness, -iconBoxSize, borderThickness + iconBoxSize, 0);
        DrawUtils.roundedRectPath(keyRect, iconBoxSize * 0.075f, keyIconPath);
        textPaint.setTextSize(FONT_SIZE * scale);
        smallTextPaint.setTextSize(FONT_SIZE_SMALL * scale);
        strokePaint.setStrokeWidth(scale * KEY_ICON_LINE_WIDTH);

        // The top polygon covers the outer top and left edges. The bottom one covers the bottom
        // and right edges. Their diagonal ends form the bevel corners, and together they cover a
        // border one margin wide.
        frameTop.reset();
        frameTop.moveTo(0, height);
        frameTop.lineTo(0, 0);
        frameTop.lineTo(width, 0);
        frameTop.lineTo(width - margin, margin);
        frameTop.lineTo(margin, margin);
        frameTop.lineTo(margin, height - margin);
        frameTop.close();

        frameBottom.reset();
        frameBottom.moveTo(width, 0);
        frameBottom.lineTo(width, height);
        frameBottom.lineTo(0, height);
        frameBottom.lineTo(margin, height - margin);
        frameBottom.lineTo(width - margin, height - margin);
        frameBottom.lineTo(width - margin, margin);
        frameBottom.close();
    }

    private void requestLayoutView() {
        if (view != null) {
            view.requestLayout();
        }
    }

    /**
     * Rebuilds both renderers for the current style and settings, fits them to the widest texts
     * they must show, derives baseRowHeight and rowScale, and marks layout dirty. It returns at
     * once without settings.
     */
    private void rebuildRenderers() {
        if (settings == null) {
            return;
        }
        if (settings.getCalcType() == CalcType.RPN) {
            rowCount = getRpnView();
        }
        else {
            rowCount = 1;
            Arrays.fill(stackLines, null);
        }
        switch (digitStyle) {
            case LCD:
                // The LCD mantissa uses the configured decimal point, while the exponent renderer
                // is always given the dot separator.
                primaryRenderer = new LcdDigitRenderer(settings.getDecimalPoint().getChar());
                secondaryRenderer = new LcdDigitRenderer(SeparatorChar.DOT.getChar());
                break;

            case DOT:
                primaryRenderer = new DotDigitRenderer();
                secondaryRenderer = new DotDigitRenderer();
                break;

            default:
                primaryRenderer = new StandardDigitRenderer(legend);
                secondaryRenderer = new StandardDigitRenderer(legend);
                break;
        }
        primaryRenderer.setColour(textColour);
        secondaryRenderer.setColour(textColour);

        ValueFormat vf = settings.toValueFormat();

        //  Use a maximum that allows for degrees, minutes and seconds, for layout purposes
        primaryRenderer.fitText(vf.getMaxReal(settings.getDisplayDigits(), true));
        primaryRenderer.fitText(vf.getMaxDms(settings.getDisplayDigits()));

        // Sizes the exponent area for a sign and three digits.
        secondaryRenderer.fitText("-999");

        //  Determine a suitable row height for the X and exponent areas to avoid undue horizontal distortion
        baseRowHeight = VALUE_WIDTH / (primaryRenderer.getAspect() + (secondaryRenderer.getAspect() * 0.5f));
        rowScale = scaleFor(rowCount);
        // baseRowHeight and rowScale are already fixed from the real-number fit, so in integer
        // mode the row height stays as for reals while the mantissa is refit to the engine digit
        // count.
        if (settings.isIntegerMode()) {
            //  If this is an integer mode, use the maximum width digits are allowed to be
            primaryRenderer.reset();
            primaryRenderer.fitText(vf.getMaxReal(settings.getEngineDigits(), false));
        }

        layoutDirty = true;
        requestLayoutView();
    }

    /**
     * Only standard calculators using double-press auto repeat get the key field; it takes two
     * columns whether lit or not, so following text keeps its position.
     */
    private void appendKeyIndicator(AnnunciatorState state) {
        if (settings.getCalcType() == CalcType.STD && settings.getAutoRepeatMode() == AutoRepeatMode.DOUBLE_PRESS) {
            if (state.keyIndicator) {
                annunciators.append("K ");
            }
            else {
                annunciators.append("  ");
            }
            annunciatorDescription.append("K ");
        }
    }

    /**
     * Draws one row at the current canvas origin. The text is split at the first 'e': the part
     * before goes to the primary renderer and the part after to the exponent renderer. For
     * "1.5e-12", expPos is 3, so the mantissa is "1.5" and the exponent is characters 4 to 7,
     * "-12". Overflow results are ORed into overflowed.
     */
    private void drawRow(Canvas canvas, int row) {
        boolean isEditing = (row == 0 && entryActive);
        StringBuilder text = buffers[row];
        int len = text.length();
        int expPos = text.indexOf("e");
        int mantissaLen = (expPos < 0)? len : expPos;

        if (errors[row]) {
            overflowed |= primaryRenderer.draw(canvas, text, 0, len, 2);
            if (hasSecondary) {
                // The exponent renderer is still called with empty text, so its area is drawn
                // rather than skipped.
                overflowed |= secondaryRenderer.draw(canvas, "", 0, 0, 0);
            }
        }
        else {
            overflowed |= primaryRenderer.draw(canvas, text, 0, mantissaLen, isEditing ? 1 : 0);
            if (hasSecondary) {
                if (expPos >= 0) {
                    overflowed |= secondaryRenderer.draw(canvas, text, expPos + 1, len, 0);
                    canvas.drawText(EXP_MULTIPLIER, secondaryLabelRect.left, secondaryLabelRect.bottom, smallTextPaint);
                }
                else {
                    overflowed |= secondaryRenderer.draw(canvas, "", 0, 0, 0);
                }
            }
        }
    }

    /*
     * Row height related
     */

    private static final float MIN_ROWS = 1;

    private float baseRowHeight = 0.1f;

    /**
     * Inverts getHeightForRows into a fractional row count by walking row counts 2 to 4 and
     * interpolating within the bracket that holds the height. For example, if one row needs 108
     * pixels and two need 150, a height of 129 gives 1 + 21/42 = 1.5. The result lies between 1
     * and 4.
     */
    private float rowsForHeight(float height) {
        float minHeight = getHeightForRows(width, (int) MIN_ROWS);

        if (height <= minHeight) {
            return MIN_ROWS;
        }
        else {
            for (int r = (int) (MIN_ROWS + 1); r <= MAX_ROWS + 1; r++) {
                float rowMax = getHeightForRows(width, r);

                if (height <= rowMax) {
                    return (float) r - 1 + (height - minHeight) / (rowMax - minHeight);
                }

                minHeight = rowMax;
            }
            return MAX_ROWS + 1;
        }
    }

    /**
     * Scale multiplier applied to the key icon for the listed keys; all others use 1.
     */
    private float keyScale(KeyId key) {
        switch (key) {
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case POW:
                return 1.5f;

            case ROOT:
            case NPR:
            case NCR:
                return 1.2f;

            default:
                return 1;
        }
    }

    /**
     * Row height in reference units for a row count. Above two rows, if the base height exceeds
     * the cap, it shrinks linearly to the cap at four rows. With base 40 and cap 32, three rows
     * give 40 - (1/2 × 8) = 36 and four give 32; otherwise the base is returned.
     */
    private float scaleFor(float rows) {
        if (baseRowHeight > MAX_ROW_HEIGHT && rows > 2) {
            if (rows < MAX_ROWS + 1) {
                return baseRowHeight - ((rows - 2) / 2 * (baseRowHeight - MAX_ROW_HEIGHT));
            }
            else {
                return MAX_ROW_HEIGHT;
            }
        }
        else {
            return baseRowHeight;
        }
    }

    /**
     * Calculates the height required for the current configuration.
     *
     * @return in pixels
     */
    public int getHeightForWidth(int width) {
        return getHeightForRows(width, rowCount);
    }

    /**
     * Calculates the height required for the specified configuration and number of rows.
     *
     * @return in pixels
     */
    public int getHeightForRows(int width, int rows) {
        // Height in reference units: each row takes its scaled height plus spacing, then spacing,
        // the border (2 * spacing) and spacing again. For example, one row with a base height of 30 gives
        // 1*(30+3)+3+6+3 = 45, or 54 with the header, and at width 640 this becomes 108 pixels.
        float rawHeight = rows * (scaleFor(rows) + ROW_SPACING) + ROW_SPACING + (2 * ROW_SPACING) + ROW_SPACING;

        // The header is added only outside basic mode, then the reference height is scaled by
        // width/320 and truncated to whole pixels.
        return (int) (width * ((!basicMode) ? rawHeight + HEADER_HEIGHT : rawHeight) / REFERENCE_WIDTH);
    }

    public int getRpnView() {
        return rpnView;
    }


    /*
     * Public API methods
     */

    public Settings getSettings() {
        return settings;
    }

    public String getAnnunciatorLine() {
        return annunciators.toString();
    }

    public int getWidth() {
        return width;
    }

    public boolean isFrozen() {
        return frozen;
    }

    /*
     * Persistence methods
     */

    public void load(Store store) {
        // Each setter rebuilds the renderers, so loading relays out the display.
        setDigitStyle(store.getEnum("displayStyle", digitStyle, DigitStyle.class));
        setRpnView(store.getInt("rpnView", rpnView, 1, 4));
    }

    public void save(Store store) {
        store.putEnum("displayStyle", getDigitStyle());
        store.putString("rpnView", Integer.toString(getRpnView()));
    }

    /**
     * After rebuilding, the controller is asked to refresh so values are redrawn with the new
     * renderers.
     */
    public void setDigitStyle(DigitStyle value) {
        digitStyle = value;
        rebuildRenderers();
        if (ctlr != null) {
            ctlr.refreshDisplay();
        }
    }

    /**
     * Halt attempts to auto size by freezing the rows with the height supplied.
     */
    public void setFrozenValue(int height) {
        // Acts only when the height changes. The fractional row count sets rowScale, so rows fill
        // the given height smoothly, while rowCount is rounded to the nearest whole row.
        if (frozenValue != height) {
            frozenValue = height;
            float rows = rowsForHeight(frozenValue);
            rowScale = scaleFor(rows);
            rowCount = Math.round(rows);
            layoutDirty = true;
            requestLayoutView();
        }
    }

    public void setFrozen(boolean value) {
        // Freezing zeroes frozenValue, so the next setFrozenValue with a nonzero height always
        // applies. Unfreezing turns the last frozen height into the nearest row count and adopts
        // it as rpnView, which rebuilds the renderers.
        if (value != frozen) {
            frozen = value;
            if (frozen) {
                frozenValue = 0;
            }
            else {
                setRpnView(Math.round(rowsForHeight(frozenValue)));
            }
        }
    }

    public void setRpnView(int value) {
        rpnView = value;
        rebuildRenderers();
    }

    public void setSize(int width, int height) {
        // Nothing is redrawn here; layout is deferred to the next drawTo or getBitmap.
        this.width = width;
        this.height = height;
        layoutDirty = true;
    }

    public void setHighlighted(boolean value) {
        highlighted = value;
        invalidateView();
    }


    /*
     * DisplayListener implementation
     */

    @Override
    public void refreshSettings() {
        // Integer mode has no exponent, so the exponent area is dropped before rebuilding.
        hasSecondary = !settings.isIntegerMode();
        rebuildRenderers();
    }

    @Override
    public void updateAnnunciators(AnnunciatorState state, Settings settings) {
        // Builds the status line from fixed-width fields so each indicator keeps its column
        // whether lit or blank. In basic mode only the memory and key fields appear.
        annunciators.setLength(0);
        annunciatorDescription.setLength(0);
        annunciators.append((state.memory) ? "M " : "  ");
        if (!basicMode) {
            annunciators.append((state.shift) ? "SHIFT " : "      ");
            annunciators.append((state.hyp) ? "HYP " : "    ");
            annunciatorDescription.append("M SHIFT HYP ");
            switch (settings.getAngleMode()) {
                case DEG:
                    annunciators.append("DEG    ");
                    break;

                case RAD:
                    annunciators.append("   RAD ");
                    break;

                case GRD:
                    annunciators.append("  GRAD ");
                    break;
            }
            annunciatorDescription.append("DEGRAD ");
            switch (settings.getRadix()) {
                case 2:
                    annunciators.append("      BIN ");
                    annunciatorDescription.append("HEXOCTBIN ");
                    break;

                case 8:
                    annunciators.append("   OCT    ");
                    annunciatorDescription.append("HEXOCTBIN ");
                    break;

                case 16:
                    annunciators.append("HEX       ");
                    annunciatorDescription.append("HEXOCTBIN ");
                    break;

                default:
                    int eDigits = settings.getEngineDigits();
                    int dPlaces = settings.getDecimalPlaces();
                    String blank;
                    switch (settings.getDisplayMode()) {
                        case FIX:
                            // The place count is shown only when dPlaces < eDigits - 1. Each
                            // display-mode field is 13 characters wide: "FIX:2" plus 8 spaces, or
                            // "FIX:10" plus 7, matches the bare "FIX" form.
                            if (dPlaces < eDigits - 1) {
                                annunciators.append("FIX:");
                                annunciators.append(dPlaces);
                                blank = (dPlaces < 10) ? "        " : "       ";
                                annunciators.append(blank);
                                annunciatorDescription.append("      ENG:00 ");
                            }
                            else {
                                annunciators.append("FIX          ");
                                annunciatorDescription.append("FIXSCIENG:00 ");
                            }
                            break;

                        case SCI:
                            // SCI and ENG show dPlaces + 1, and the padding loses one space once
                            // that reaches two digits, keeping the field at 13 characters.
                            if (dPlaces < eDigits - 1) {
                                annunciators.append("   SCI:");
                                annunciators.append(dPlaces + 1);
                                blank = (dPlaces < 9) ? "     " : "    ";
                                annunciators.append(blank);
                                annunciatorDescription.append("FIX      :00 ");
                            }
                            else {
                                annunciators.append("   SCI       ");
                                annunciatorDescription.append("FIXSCIENG:00 ");
                            }
                            break;

                        case ENG:
                            if (dPlaces < eDigits - 1) {
                                annunciators.append("      ENG:");
                                annunciators.append(dPlaces + 1);
                                blank = (dPlaces < 9) ? "  " : " ";
                                annunciators.append(blank);
                                annunciatorDescription.append("FIXSCI       ");
                            }
                            else {
                                annunciators.append("      ENG    ");
                                annunciatorDescription.append("FIXSCIENG:00 ");
                            }
                            break;

                        case STD:
                            annunciators.append("             ");
                            annunciatorDescription.append("FIXSCIENG:00 ");
                            break;
                    }
                    break;
            }
            // RPN shows the stack depth unless the style is XYZT; other types show the bracket
            // depth, or four blanks when it is zero.
            if (settings.getCalcType() == CalcType.RPN) {
                //  Show the stack depth unless the stack is the fixed X,Y,Z,T style
                if (settings.getRpnStyle() != RpnStyle.XYZT) {
                    annunciators.append("STACK:");
                    annunciators.append(state.stackSize);
                }
            }
            else {
                if (state.brackets == 0) {
                    annunciators.append("    ");
                    annunciatorDescription.append("(0) ");
                }
                else {
                    annunciators.append("(")
                            .append(state.brackets)
                            .append(") ");
                    annunciatorDescription.append("    ");
                }
            }
        }
        appendKeyIndicator(state);
        invalidateView();
    }

    @Override
    public void setStackLines(String... lines) {
        // Copies at most four lines; extra lines are ignored and rows beyond the given lines keep
        // their old labels.
        for (int i = 0; i < lines.length && i < stackLines.length; i++) {
            stackLines[i] = lines[i];
        }
        invalidateView();
    }

    @Override
    public void setPendingPrompts(boolean x, boolean y) {
        // Any earlier timer is cancelled first. Placeholders are written as error rows, so they
        // are drawn whole, and one timer clears both after CLEAR_PEND_DELAY.
        delayTimer.removeCallbacks(clearPend);
        xPending = x;
        yPending = y;
        if (xPending) {
            showPlaceholder(CLEAR_TEXT_X, 0);
        }
        if (yPending) {
            showPlaceholder(CLEAR_TEXT_Y, 1);
        }
        if (xPending || yPending) {
            delayTimer.postDelayed(clearPend, CLEAR_PEND_DELAY);
        }
    }

    @Keep
    public void dummy(int displayDigits, CalcValue x, KeyId id) {
        settings = new Settings();
        settings.setDisplayDigits(displayDigits);
        AnnunciatorState as = new AnnunciatorState();
        as.keyIndicator = false;
        updateAnnunciators(as, settings);
        if (x != null) {
            setValue(x, 0, settings);
        }
        else {
            buffers[0].setLength(0);
        }
        setActiveKey(id);
        refreshSettings();
    }

    @Override
    public void setValue(CalcValue value, int level, Settings settings) {
        if (level == 0) {
            entryActive = false;
        }
        if (level == 0) {
            xPending = false;
        }
        if (level == 1) {
            yPending = false;
        }
        buffers[level].setLength(0);
        errors[level] = !value.format(buffers[level], settings.toValueFormat());
        invalidateView();
    }

    @Override
    public boolean isStyled() {
        return digitStyle != DigitStyle.STD;
    }

    @Override
    public void setActiveKey(KeyId key) {
        activeKey = key;
        invalidateView();
    }

    @Keep
    public Bitmap getBitmap() {
        if (layoutDirty) {
            layoutDisplay();
            layoutDirty = false;
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        drawTo(canvas);
        return bitmap;
    }

    @Keep
    public String getDisplayedValue(int level) {
        return buffers[level].toString();
    }

    @Override
    public void setEntry(CalcEntry xEntry, Settings settings) {
        entryActive = true;
        xPending = false;
        buffers[0].setLength(0);
        xEntry.format(buffers[0], settings.toValueFormat());
        errors[0] = false;
        invalidateView();
    }

    @Override
    public void clearDisplay(int level) {
        if (level == 0) {
            entryActive = false;
        }
        if (level == 0 && xPending) {
            return;
        }
        else if (level == 1 && yPending) {
            return;
        }
        buffers[level].setLength(0);
        invalidateView();
    }

    /*
     * Render and internal logic methods
     */

    public void attach(CalcController ctlr) {
        this.ctlr = ctlr;
        settings = ctlr.getSettings();
        this.ctlr.addListener(this);
        refreshSettings();
    }

    public void detach() {
        // Settings become null, so later rebuilds do nothing until attach is called again.
        ctlr.removeListener(this);
        ctlr = null;
        settings = null;
    }

    /**
     * Marking the row as an error makes drawRow draw the text whole, without an exponent split.
     */
    public void showPlaceholder(String text, int level) {
        if (level == 0) {
            entryActive = false;
        }
        buffers[level].setLength(0);
        buffers[level].append(text);
        errors[level] = true;
        invalidateView();
    }

    /**
     * Renders the display to the supplied canvas.
     */
    public void drawTo(Canvas canvas) {
        if (layoutDirty) {
            layoutDisplay();
            layoutDirty = false;
        }
        canvas.save();
        try {
            // Reset per draw, so overflow() reports only the latest rendering.
            overflowed = false;

            canvas.drawRect(0, 0, width, height, bgPaint);
            if (highlighted) {
                canvas.drawPath(frameTop, highlightPaint);
                canvas.drawPath(frameBottom, highlightPaint);
            }
            else {
                canvas.drawPath(frameTop, topBorderFillPaint);
                canvas.drawPath(frameBottom, bottomBorderFillPaint);
            }

            //  Draw annunciators
            ViewUtils.drawText(canvas, annunciators, headerRect.left, headerRect.bottom, smallTextPaint);
            if (frozen) {
                canvas.clipRect(0, clipTop, width, height);
            }

            // The origin moves to the X row's bottom edge; each row draws relative to it, then the
            // canvas moves up by rowStep for the next row.
            canvas.translate(0, contentTop);

            if (activeKey != null) {
                canvas.save();
                ViewUtils.drawPath(canvas, keyIconPath, strokePaint);
                // The icon scales with the box width and the key's multiplier.
                float iconScale = keyRect.width() * 0.00357f * keyScale(activeKey);
                legend.drawKey(activeKey,
                        canvas, textColour,
                        keyRect.centerX(), keyRect.centerY(), iconScale);
                canvas.restore();
            }

            // Frozen displays always draw four rows; the clip set above hides any part reaching
            // the header.
            int drawCount = frozen ? (int) FROZEN_ROW_COUNT : rowCount;
            for (int row = 0; row < drawCount; row++) {
                drawRow(canvas, row);

                //  Render stack content
                String stackText = stackLines[row];
                if (stackText != null && stackText.length() > 0) {
                    ViewUtils.drawText(canvas, stackLines[row], stackOrigin.x, stackOrigin.y, textPaint);
                }
                canvas.translate(0, -rowStep);
            }
        }
        catch (NullPointerException npe) {
            //  Ignore - nothing to draw before settings are attached
        }

        canvas.restore();
    }

    /**
     * Gets the flag indicating that this display has overflowed for the most recent rendering
     * operation.
     */
    @Keep
    public boolean overflow() {
        return overflowed;
    }

    public DigitStyle getDigitStyle() {
        return digitStyle;
    }

    public int getRowCount() {
        return rowCount;
    }

    /**
     * Draws only the X row into its own bitmap, sized from the last layout plus padding of 20% of
     * the cell height on each side. For example, a cell height of 60 and content width 300 give
     * pad 12 and 324 × 84 units, multiplied by unit; the border stroke is 10% of the bitmap
     * height.
     */
    public Bitmap renderScaled(float unit) {
        float contentWidth = (hasSecondary) ? secondaryRect.right - valueRect.left : cellWidth;
        float contentHeight = cellHeight;

        float pad = cellHeight * 0.2f;

        float totalWidth = contentWidth + (pad + pad);
        float totalHeight = contentHeight + (pad + pad);

        int w = (int) (totalWidth * unit);
        int h = (int) (totalHeight * unit);
        borderPaint.setStrokeWidth(h * 0.1f);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.save();
        canvas.drawRect(0, 0, w, h, bgPaint);
        canvas.drawRect(0, 0, w, h, borderPaint);

        canvas.scale(unit, unit);

        canvas.translate(pad, pad);
        // Maps the value rectangle's top-left corner to the padded origin.
        canvas.translate(-valueRect.left, -valueRect.top);

        drawRow(canvas, 0);
        canvas.restore();
        return bitmap;
    }

    /**
     * Sets basic mode. This removes the annunciators when true.
     */
    @Keep
    public void setBasicMode(boolean value) {
        // layoutDisplay and getHeightForRows both read basicMode, so rebuilding marks layout dirty
        // and asks for a new view size.
        basicMode = value;
        rebuildRenderers();
    }

    public int rowSpan(int width) {
        // A frozen display reports its fixed pixel height; otherwise the height follows the
        // current row count.
        if (frozen) {
            return frozenValue;
        }
        return getHeightForWidth(width);
    }

    public KeyId getActiveKey() {
        return activeKey;
    }

    public int getHeight() {
        return height;
    }

    public String[] getStackLines() {
        // Returns the array itself, so changes by a caller alter the labels that are drawn.
        return stackLines;
    }

}
