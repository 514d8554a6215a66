package uk.co.mironia.calculator.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;

import uk.co.mironia.calculator.KeyboardTheme;
import uk.co.mironia.calculator.PaintUtils;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.CalculatorView;
import uk.co.cylavik.engine.DisplayEntry;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.engine.ViewSettings;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.AutoRepeatMode;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.RpnStyle;
import uk.co.cylavik.calc.Separator;
import uk.co.cylavik.calc.settings.SettingsStore;
import uk.co.cylavik.angle.CalcValue;

/**
 * Manages the calculator display. Is signalled by the calculator engine on new
 * lines to display and other status changes (modes, errors, etc). Renders to a
 * supplied canvas.
 */
public class CalculatorDisplay implements CalculatorView {

    private float fontScale;
    private float digitHeight;
    private float digitWidth;
    private float exponentHeight;
    private float exponentWidth;
    private float borderWidth;
    private float spacing;
    private float baselineOffset;
    private float lineSpacing;
    private float clipTop;

    private TextRenderer primaryRenderer;
    private TextRenderer exponentRenderer;

    private KeyboardTheme theme;

    private CalcEngine source;
    private Calculator settings;

    private boolean scrolling;
    private int scrollOffset;

    /**
     * Set whenever size, renderers or scroll change. computeLayout then runs on the next draw or
     * renderBitmap, which clears the flag.
     */
    private boolean layoutDirty;

    // each row is a builder - to allow for live formatting updates (only updated
    // when required)
    private final StringBuilder[] lines = new StringBuilder[4];

    // line labels
    private final String[] labels = new String[4];

    // row drawn whole, with no split at 'e'
    private final boolean[] plainText = new boolean[4];

    // overflow flag for drop-in rendered
    private boolean truncated;

    // show the exponent segment
    private boolean showExponent;

    // display RPN stack level
    private int stackView;

    // display style
    private DisplayStyle style;

    // annunciator flags
    private final StringBuilder annunciatorText;
    private final StringBuilder annunciatorLabels;

    // current operator
    private Key operator;

    // true while row 0 is being typed
    private boolean entryActive;

    // visible lines - for display
    private int visibleLines;

    // flag to show annunciators in compact form (if layout allows)
    private boolean compact;

    // bevel bands: top and left, bottom and right
    private final Path frameTop;
    private final Path frameBottom;

    // pre-allocated display regions / paths

    // ~display height
    private int height;
    private int width;

    // intermediate scaling
    private float maxWidthScale;

    /**
     * These rectangles are reused by every layout. mainBounds and the exponent rectangles are
     * relative to each row's baseline, with y running from -digitHeight to 0.
     */
    private final RectF annunciatorBounds;
    private final RectF mainBounds;
    private final RectF exponentBounds;
    private final RectF exponentLabelBounds;

    // symbol location (for + - etc)
    private final RectF symbolBounds;
    private final PointF labelOrigin;
    private final Path symbolPath;

    // X,Y awaiting flags
    boolean awaitingX;
    boolean awaitingY;
    private final Handler handler;

    // rendering controls

    // frame drawn in the highlight colour
    private boolean highlighted;

    // background color
    private int backgroundColor;
    private int foregroundColor;
    private int accentColor;

    private final Paint backgroundPaint;
    private final Paint frameTopPaint;
    private final Paint frameBottomPaint;
    private final Paint textPaint;
    private final Paint annunciatorPaint;
    private final Paint bitmapPaint;
    private final Paint strokePaint;
    private final Paint highlightPaint;
    private final Paint iconPaint;
    private final Runnable clearPendingTask;

    private final Refreshable host;

    /**
     * Initialise display
     *
     * @param host
     */
    public CalculatorDisplay(Refreshable host) {
        for (int i = 0; i < lines.length; i++) {
            lines[i] = new StringBuilder();
        }

        layoutDirty = false;
        truncated = false;
        showExponent = true;
        stackView = 2;
        style = DisplayStyle.LCD;

        annunciatorText = new StringBuilder(64);
        annunciatorLabels = new StringBuilder(64);

        operator = null;
        entryActive = false;
        visibleLines = 1;
        compact = false;
        frameTop = new Path();
        frameBottom = new Path();
        width = 320;
        height = 40;
        maxWidthScale = 0.1f;
        fontScale = 0.1f;
        digitHeight = 1f;
        digitWidth = 1f;
        exponentHeight = 1f;
        exponentWidth = 1f;
        annunciatorBounds = new RectF();
        mainBounds = new RectF();
        exponentBounds = new RectF();
        exponentLabelBounds = new RectF();
        symbolBounds = new RectF();
        labelOrigin = new PointF();
        symbolPath = new Path();
        awaitingX = awaitingY = false;
        // The no-argument Handler binds to this thread's looper, so the delayed flag clear runs
        // there. The constructor must run on a thread that has a looper.
        handler = new Handler();

        backgroundColor = 0xff585858;
        foregroundColor = 0xff000000;
        accentColor = 0x10000000;

        backgroundPaint = PaintUtils.createFillPaint(0xff8eb498);
        frameTopPaint = PaintUtils.createFillPaint(0xff404040);
        frameBottomPaint = PaintUtils.createFillPaint(0xff787878);

        textPaint = new Paint();
        annunciatorPaint = new Paint();
        bitmapPaint = new Paint();
        strokePaint = new Paint();

        highlightPaint = PaintUtils.createFillPaint(0xffff0000);
        iconPaint = PaintUtils.createStrokePaint(0xff000000, 1f);

        textPaint.setColor(0xff000000);
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(20);

        annunciatorPaint.setColor(0xff000000);
        annunciatorPaint.setTextAlign(Paint.Align.LEFT);
        annunciatorPaint.setAntiAlias(true);
        annunciatorPaint.setTypeface(Typeface.MONOSPACE);
        annunciatorPaint.setTextSize(12);

        bitmapPaint.setColor(0xff000000);
        bitmapPaint.setFilterBitmap(true);

        strokePaint.setColor(0xff000000);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(1);
        strokePaint.setAntiAlias(true);

        this.clearPendingTask = new PendingFlagClearer(this);

        this.host = host;
    }

    /**
     * settings must be assigned before refresh(), which reads it. Registering as view lets
     * the engine push rows and flags here.
     */
    public void attach(final CalcEngine source) {
        this.source = source;
        this.settings = source.getModeManager();
        this.source.setView(this);
        refresh();
    }

    /**
     * After detach, refresh() and updateAnnunciators() need settings again, through attach or
     * initialize.
     */
    public void detach() {
        this.source.clearView(this);
        this.source = null;
        this.settings = null;
    }

    public Calculator getSettings() {
        return this.settings;
    }

    /**
     * The integer engine has no exponent field, so the exponent column is dropped from the layout.
     */
    @Override
    public void refresh() {
        // view modes changed - update
        this.showExponent = !this.settings.isIntegerEngine();
        rebuildRenderers();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
        rebuildRenderers();
    }

    public void setStackView(final int view) {
        this.stackView = view;
        rebuildRenderers();
    }

    public int getStackView() {
        return this.stackView;
    }

    public void setStyle(DisplayStyle newStyle) {
        this.style = newStyle;
        rebuildRenderers();

        // Asks the engine to resend its content so it is drawn with the new renderers.
        if (this.source != null)
            this.source.refresh();
    }

    public DisplayStyle getStyle() {
        return this.style;
    }

    public void setTheme(final KeyboardTheme theme) {
        this.theme = theme;
        backgroundColor = theme.backgroundColor;
        // A zero border colour means none. The bevels are then derived from the background colour,
        // one darker and one lighter.
        if (theme.displayBorderColor != 0) {
            frameTopPaint.setColor(theme.displayBorderColor);
            frameBottomPaint.setColor(theme.displayBorderColor);
        } else {
            frameTopPaint.setColor(PaintUtils.adjustColor(backgroundColor, -24));
            frameBottomPaint.setColor(PaintUtils.adjustColor(backgroundColor, 32));
        }
        backgroundPaint.setColor(theme.displayColor);
        foregroundColor = theme.displayTextColor;
        accentColor = theme.displayShadowColor;
        textPaint.setColor(foregroundColor);
        annunciatorPaint.setColor(foregroundColor);
        bitmapPaint.setColor(foregroundColor);
        strokePaint.setColor(foregroundColor);

        // Both renderers are created together in rebuildRenderers, so one null check covers both.
        if (primaryRenderer != null) {
            primaryRenderer.setColors(foregroundColor, accentColor);
            exponentRenderer.setColors(foregroundColor, accentColor);
        }

        this.host.invalidate();
    }

    @Override
    public boolean isStyled() {
        return this.style != DisplayStyle.STD;
    }

    // CalculatorView implementation

    @Override
    public void clearLine(int index) {
        // index selects a row and must be 0 to 3.
        if (index == 0)
            entryActive = false;

        // A row showing an X? or Y? prompt is left alone until its flag is cleared.
        if ((index == 0 && awaitingX) || (index == 1 && awaitingY))
            return;

        lines[index].setLength(0);
        this.host.invalidate();
    }

    @Override
    public void setEntry(DisplayEntry entry, Calculator settings) {
        entryActive = true;
        awaitingX = false;
        lines[0].setLength(0);
        entry.apply(lines[0], settings.getSnapshot());
        // False keeps the row formatted: digits before the first 'e' go to the main renderer and
        // the rest go to the exponent field.
        plainText[0] = false;
        this.host.invalidate();
    }

    @Override
    public void showResult(CalcValue value, int index, Calculator settings) {
        if (index == 0)
            entryActive = false;

        if (index == 0)
            awaitingX = false;
        if (index == 1)
            awaitingY = false;

        lines[index].setLength(0);
        // When apply returns false, the row is marked plain and the main renderer draws it whole,
        // with no exponent split.
        plainText[index] = !value.apply(lines[index], settings.getSnapshot());
        this.host.invalidate();
    }

    public void setLineText(final String text, int line) {
        if (line == 0)
            entryActive = false;

        lines[line].setLength(0);
        lines[line].append(text);
        // Marked plain so the text is drawn as given and never split at an 'e'.
        plainText[line] = true;
        this.host.invalidate();
    }

    @Override
    public void setLabels(final String... messages) {
        // At most four labels are taken. Rows without a message keep their previous label.
        for (int i = 0; i < messages.length && i < labels.length; i++) {
            labels[i] = messages[i];
        }

        this.host.invalidate();
    }

    /**
     * Returns the live array, so changes made by the caller show on the next draw.
     */
    public String[] getLabels() {
        return labels;
    }

    @Override
    public void setOperator(final Key key) {
        this.operator = key;
        this.host.invalidate();
    }

    public Key getOperator() {
        return operator;
    }

    public int getVisibleLines() {
        return visibleLines;
    }

    public String getLineText(int index) {
        return lines[index].toString();
    }

    public String getAnnunciatorText() {
        return this.annunciatorText.toString();
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        this.host.invalidate();
    }

    @Override
    public void updateAnnunciators(ViewSettings flags, Calculator calc) {
        // Rebuilt from scratch on each call. Each field is padded to a fixed width so later fields
        // keep their columns when flags toggle. annunciatorLabels receives matching text for every
        // field.
        annunciatorText.setLength(0);
        annunciatorLabels.setLength(0);

        annunciatorText.append(flags.memoryFilled ? "M " : "  ");
        // Compact form keeps only the first field and the double-press indicator.
        if (!compact) {
            annunciatorText.append(flags.shift ? "SHIFT " : "      ");
            annunciatorText.append(flags.hyp ? "HYP " : "    ");

            annunciatorLabels.append("M SHIFT HYP ");
            switch (calc.getAngleMode()) {
                case DEG:
                    annunciatorText.append("DEG    ");
                    break;
                case RAD:
                    annunciatorText.append("   RAD ");
                    break;
                case GRD:
                    annunciatorText.append("  GRAD ");
                    break;
                default:
                    break;
            }

            annunciatorLabels.append("DEGRAD ");
            switch (calc.getRadix()) {
                case 16:
                    annunciatorText.append("HEX       ");
                    annunciatorLabels.append("HEXOCTBIN ");
                    break;
                case 8:
                    annunciatorText.append("   OCT    ");
                    annunciatorLabels.append("HEXOCTBIN ");
                    break;
                case 2:
                    annunciatorText.append("      BIN ");
                    annunciatorLabels.append("HEXOCTBIN ");
                    break;
                default:
                    int digits = calc.getMaxDigits();
                    int places = calc.getPlaces();
                    switch (calc.getDisplayMode()) {

                        case STD:
                            // Thirteen characters, the same width as every other display-mode
                            // field.
                            annunciatorText.append("             ");
                            annunciatorLabels.append("FIXSCIENG:00 ");
                            break;

                        case FIX:
                            // The decrement applies once, since only one case runs. A place count
                            // is shown only when places < maxDigits - 1.
                            if (places < --digits) {
                                annunciatorText.append("FIX:");
                                annunciatorText.append(places);
                                // Always 13 characters: "FIX:5" plus 8 spaces, or "FIX:10" plus 7.
                                annunciatorText.append(places < 10 ? "        " : "       ");
                                annunciatorLabels.append("      ENG:00 ");
                            } else {
                                annunciatorText.append("FIX          ");
                                annunciatorLabels.append("FIXSCIENG:00 ");
                            }

                            break;

                        case SCI:
                            if (places < --digits) {
                                annunciatorText.append("   SCI:");
                                // Shows places + 1 and pads to 13 characters: "   SCI:" + "9" + 5
                                // spaces, or + "10" + 4 spaces when places is 9.
                                annunciatorText.append(places + 1);
                                annunciatorText.append(places < 9 ? "     " : "    ");
                                annunciatorLabels.append("FIX      :00 ");
                            } else {
                                annunciatorText.append("   SCI       ");
                                annunciatorLabels.append("FIXSCIENG:00 ");
                            }

                            break;

                        case ENG:
                            if (places < --digits) {
                                annunciatorText.append("      ENG:");
                                // Same 13-character width: a 10-character prefix, the count, then
                                // 2 spaces or 1.
                                annunciatorText.append(places + 1);
                                annunciatorText.append(places < 9 ? "  " : " ");
                                annunciatorLabels.append("FIXSCI       ");
                            } else {
                                annunciatorText.append("      ENG    ");
                                annunciatorLabels.append("FIXSCIENG:00 ");
                            }

                            break;
                    }

                    break;
            }

            // RPN shows the stack field only for styles other than XYZT. Other calculators show
            // bracketDepth in brackets, or 4 blanks when it is zero.
            if (calc.getCalcType() == CalcType.RPN) {
                if (calc.getRpnStyle() != RpnStyle.XYZT) {
                    annunciatorText.append("STACK:");
                    annunciatorText.append(flags.stackDepth);
                }
            } else {
                if (flags.bracketDepth == 0) {
                    annunciatorText.append("    ");
                    annunciatorLabels.append("(0) ");
                } else {
                    annunciatorText.append("(");
                    annunciatorText.append(flags.bracketDepth);
                    annunciatorText.append(") ");
                    annunciatorLabels.append("    ");
                }
            }
        }

        // double-press indicator
        appendDoublePressIndicator(flags);

        this.host.invalidate();
    }

    /**
     * Reads the attached Calculator in this.settings, so a Calculator must already be set. Only
     * STD calculators in DOUBLE_PRESS mode add this field.
     */
    private void appendDoublePressIndicator(ViewSettings flags) {
        if (this.settings.getCalcType() == CalcType.STD && this.settings.getAutoRepeatMode() == AutoRepeatMode.DOUBLE_PRESS) {
            if (flags.repeatActive)
                annunciatorText.append("K ");

            else
                annunciatorText.append("  ");

            annunciatorLabels.append("K ");
        }
    }

    @Override
    public void setAwaiting(boolean x, boolean y) {
        // Drops any clear scheduled by an earlier call, so the new prompts get their full second
        // before being cleared.
        handler.removeCallbacks(clearPendingTask);
        awaitingX = x;
        awaitingY = y;

        // setLineText ignores the flags, so the prompts are written even though clearLine
        // now skips these rows.
        if (awaitingX)
            setLineText("X?", 0);

        if (awaitingY)
            setLineText("Y?", 1);

        // clear flags after 1s
        if (awaitingX || awaitingY)
            handler.postDelayed(clearPendingTask, 1000);
    }

    /**
     * Does nothing until a Calculator is attached or initialised. Renderers are replaced rather
     * than reused, so style, separator and digit-count changes take effect. Layout is recomputed
     * on the next draw.
     */
    private void rebuildRenderers() {
        if (this.settings != null) {
            // set view
            if (this.settings.getCalcType() == CalcType.RPN) {
                // set stack view
                this.visibleLines = getStackView();
            } else {
                // std mode - can reset visible lines
                visibleLines = 1;
                // Non-RPN calculators show a single row, so stack labels are discarded.
                for (int i = 0; i < this.labels.length; i++) {
                    labels[i] = null;
                }
            }

            // main display style
            switch (style) {
                case LCD:
                    // LCD main digits use the calculator's decimal point; the exponent field
                    // always uses a dot.
                    primaryRenderer = new SegmentDisplay(settings.getDecimalPoint().getSymbol());
                    exponentRenderer = new SegmentDisplay(Separator.DOT.getSymbol());
                    break;
                case DOT:
                    primaryRenderer = new DotMatrixDisplay();
                    exponentRenderer = new DotMatrixDisplay();
                    break;
                default:
                    primaryRenderer = new MonospaceDisplay();
                    exponentRenderer = new MonospaceDisplay();
                    break;
            }

            primaryRenderer.setColors(foregroundColor, accentColor);
            exponentRenderer.setColors(foregroundColor, accentColor);

            // measure digits
            final NumberFormat numberFormat = settings.getSnapshot();
            // Measured with both the placeholder and DMS patterns so the renderer is sized for
            // either form.
            primaryRenderer.measure(numberFormat.placeholderPattern(this.settings.getDisplayDigits(), true));
            primaryRenderer.measure(numberFormat.dmsPattern(this.settings.getDisplayDigits()));
            // The exponent field is sized for a sign and three digits. With fontScale at
            // maxWidthScale, computeLayout gives digitWidth + exponentWidth = fontScale × (main +
            // 0.5 × exponent width) × scale = 280 × scale, i.e. 280 of the 320-pixel base width.
            exponentRenderer.measure("-999");

            // optimum scale (for full width)
            maxWidthScale = 280f / (primaryRenderer.getMaxWidth() + 0.5f * exponentRenderer.getMaxWidth());

            // font scale for the visible rows
            fontScale = fontScaleForRow(visibleLines);

            // handle integer display
            if (settings.isIntegerEngine()) {
                // re-measure for single number
                primaryRenderer.reset();
                // Integer engine: the renderer is reset and sized by the max-digit pattern alone.
                primaryRenderer.measure(numberFormat.placeholderPattern(this.settings.getMaxDigits(), false));
            }

            // Layout is applied on the next draw, after the host re-measures.
            this.layoutDirty = true;
            this.host.requestLayout();
        }
    }

    // Scrolling methods

    /**
     * Sets the current scroll offset (pixels)
     *
     * @param scrollOffset
     */
    public void setScrollOffset(int scrollOffset) {
        // The offset is in pixels. It becomes a fractional row count, so the font shrinks smoothly
        // while rows are dragged in. visibleLines takes the nearest whole row.
        if (this.scrollOffset != scrollOffset) {
            this.scrollOffset = scrollOffset;
            final float rows = rowsForHeight(this.scrollOffset);
            this.fontScale = fontScaleForRow(rows);
            this.visibleLines = Math.round(rows);
            this.layoutDirty = true;
            this.host.requestLayout();
        }
    }

    /**
     * Returns the height of the visible display (for current state)
     *
     * @return
     */
    public int computeVisibleHeight(final int width) {
        return computeHeightForRows(width, this.visibleLines);
    }

    /**
     * Returns the display height for the given number of rows
     *
     * @return
     */
    public int computeHeightForRows(final int width, final int rows) {
        // Each row takes (fontScale + 3) base units, plus 12 units of margin. Add 9 for the
        // annunciator row unless compact, then scale everything by width / 320. E.g. fontScale 32,
        // one row, width 640: (35 + 12 + 9) × 2 = 112 px.
        final float base = (fontScaleForRow(rows) + 3f) * rows + 3f + 6f + 3f;
        return (int) ((!compact ? base + 9f : base) * width / 320f);
    }

    /**
     * Returns the hight within the scroll range
     *
     * @return
     */
    public int resolveHeight(final int width) {
        // While scrolling, the height follows the drag offset instead of the row count.
        return this.scrolling ? this.scrollOffset : computeVisibleHeight(width);
    }

    /**
     * Returns the row count for image height (subject to conditions)
     *
     * @return
     */
    private float rowsForHeight(float height) {
        // Piecewise linear between the heights for 1 to 4 rows, using the width from setSize. A
        // height halfway between the 2-row and 3-row heights gives 2.5. At or below one row it
        // gives 1; above four rows it gives 4.
        float prev = computeHeightForRows(this.width, 1);
        if (height <= prev)
            return 1f;

        else {
            for (int row = 2; row <= 4; row++) {
                float size = computeHeightForRows(this.width, row);
                if (height <= size)
                    return (row - 1) + (height - prev) / (size - prev);

                else
                    prev = size;
            }

            // taller than display
            return 4f;
        }
    }

    /**
     * Returns the font scale for a particular stack size - this is used to modify
     * the font scaling as the stack (scrolled) display is added to
     *
     * @param rows
     * @return
     */
    private float fontScaleForRow(float rows) {
        // Scales at or below 32 are kept for any row count. Above 32, the scale is full up to 2
        // rows and falls linearly to 32 at 4 rows: maxWidthScale 40 at 3 rows gives 40 - 8 × 0.5 =
        // 36.
        return maxWidthScale <= 32f ? maxWidthScale : rows <= 2f ? maxWidthScale : rows < 4f ? maxWidthScale - (maxWidthScale - 32f) * ((rows - 2f) / (2f)) : 32f;
    }

    /**
     * Sets the scrolling state
     *
     * @param scrolling
     */
    public void setScrolling(boolean scrolling) {
        if (scrolling != this.scrolling) {
            // Entering scroll starts from a zero offset. Leaving snaps to the nearest whole row
            // count, which is stored as the stack view and rebuilds the renderers.
            this.scrolling = scrolling;
            if (this.scrolling) {
                // reset scroll
                this.scrollOffset = 0;
            } else {
                // restore rows
                setStackView(Math.round(rowsForHeight(this.scrollOffset)));
            }
        }
    }

    public boolean isScrolling() {
        return this.scrolling;
    }

    /**
     * Only marks the layout dirty; paths and bounds are rebuilt on the next draw.
     */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
        this.layoutDirty = true;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Works on a 320-pixel base width scaled to the current width. Needs renderers built by
     * rebuildRenderers.
     */
    private void computeLayout() {
        // 320px wide baseline
        final float scale = this.width / 320f;

        this.borderWidth = 3f * scale;
        this.spacing = 3f * scale;

        // Baseline of the bottom row, 6 base units above the bottom edge.
        this.baselineOffset = height - borderWidth - spacing;

        final float headerHeight = 9f * scale;

        // annunciator bounds
        annunciatorBounds.set(borderWidth + spacing, borderWidth + spacing, width - (borderWidth + spacing), borderWidth + spacing + headerHeight);
        // Top of the clip used while scrolling: just below the bevel in compact form, otherwise
        // below the annunciator row.
        this.clipTop = (this.compact ? this.borderWidth : this.borderWidth + this.spacing + headerHeight) + this.spacing * 0.5f;

        // build rendered regions
        this.digitHeight = fontScale * scale;
        this.digitWidth = this.digitHeight * primaryRenderer.getMaxWidth();
        // Exponent digits are half the main digit height and share its top edge.
        this.exponentHeight = this.digitHeight / 2f;
        this.exponentWidth = this.exponentHeight * exponentRenderer.getMaxWidth();

        // Row pitch is one digit height plus a 3-unit gap.
        this.lineSpacing = spacing + this.digitHeight;

        final float right = width - borderWidth - spacing;
        if (this.showExponent) {
            float x1 = right - this.exponentWidth - spacing;
            // Main digits end one margin short of the exponent field.
            mainBounds.set(x1 - this.digitWidth, -this.digitHeight, x1, 0);
            exponentBounds.set(right - this.exponentWidth, mainBounds.top, right, mainBounds.top + this.exponentHeight);
            exponentLabelBounds.set(exponentBounds.left, exponentBounds.bottom + spacing * 0.5f, right, exponentBounds.bottom + spacing * 0.5f + headerHeight);

            // layout renderers
            this.primaryRenderer.layoutIn(mainBounds);
            this.exponentRenderer.layoutIn(exponentBounds);
        } else {
            mainBounds.set(right - this.digitWidth, -this.digitHeight, right, 0);

            // layout main renderer
            this.primaryRenderer.layoutIn(mainBounds);
        }

        // origin for line labels
        this.labelOrigin.set(borderWidth + spacing, -5f * scale);

        // square for operator symbol
        final float symbolSize = 22f * scale;
        // The operator box is 22 units square and sits at the left of the bottom row, just above
        // its baseline.
        symbolBounds.set(borderWidth + spacing, -symbolSize, borderWidth + spacing + symbolSize, 0);

        PaintUtils.buildRoundedRectPath(symbolBounds, symbolSize * 0.075f, symbolPath);

        this.textPaint.setTextSize(20f * scale);
        this.annunciatorPaint.setTextSize(12f * scale);
        this.strokePaint.setStrokeWidth(1.1f * scale);

        // regenerate borders
        frameTop.reset();
        // frameTop is the top and left bevel band; frameBottom is the bottom and right band. Each
        // band is borderWidth thick, with mitred corners.
        frameTop.moveTo(0f, height);
        frameTop.lineTo(0f, 0f);
        frameTop.lineTo(width, 0f);
        frameTop.lineTo(width - borderWidth, borderWidth);
        frameTop.lineTo(borderWidth, borderWidth);
        frameTop.lineTo(borderWidth, height - borderWidth);
        frameTop.close();

        frameBottom.reset();
        frameBottom.moveTo(width, 0f);
        frameBottom.lineTo(width, height);
        frameBottom.lineTo(0f, height);
        frameBottom.lineTo(borderWidth, height - borderWidth);
        frameBottom.lineTo(width - borderWidth, height - borderWidth);
        frameBottom.lineTo(width - borderWidth, borderWidth);
        frameBottom.close();
    }

    public void draw(Canvas canvas) {
        // scale layout
        if (this.layoutDirty) {
            // Layout is computed lazily here, so several size or renderer changes cost a single
            // pass.
            computeLayout();
            this.layoutDirty = false;
        }

        // fill background
        canvas.drawColor(backgroundColor);

        // The restore after the catch runs even when a NullPointerException ends drawing early, and
        // goes back to this save's count, so a nested save left open is undone too.
        final int saveCount = canvas.save();
        try {
            // Reset every frame; each row's draw ORs in whether it overflowed.
            truncated = false;

            // fill background
            canvas.drawRect(0, 0, width, height, backgroundPaint);

            // draw border
            if (highlighted) {
                canvas.drawPath(frameTop, highlightPaint);
                canvas.drawPath(frameBottom, highlightPaint);
            } else {
                canvas.drawPath(frameTop, frameTopPaint);
                canvas.drawPath(frameBottom, frameBottomPaint);
            }

            // annunciator
            canvas.drawText(annunciatorText, 0, annunciatorText.length(), annunciatorBounds.left, annunciatorBounds.bottom, annunciatorPaint);

            // clip out control area
            if (this.scrolling) {
                // Scrolling draws all four rows, and the clip keeps them out of the annunciator
                // area.
                canvas.clipRect(0, clipTop, this.width, this.height);
            }

            // move to baseline
            canvas.translate(0f, baselineOffset);

            // render symbol
            if (this.operator != null && this.theme != null) {
                // Nested save so the symbol renderer's canvas changes do not carry over to the
                // rows.
                canvas.save();

                // outline
                canvas.drawPath(symbolPath, strokePaint);

                // scale - width to bounds width
                final float scale = symbolBounds.width() * 0.00357f * this.operatorScale(operator);

                this.theme.renderer.drawKey(this.operator, canvas, foregroundColor, symbolBounds.centerX(), symbolBounds.centerY(), scale);
                canvas.restore();
            }

            // draw lines
            final int rows = this.scrolling ? 4 : this.visibleLines;
            // Rows are drawn bottom-up: row 0 sits on the baseline and each following row is one
            // lineSpacing higher.
            for (int i = 0; i < rows; i++) {
                drawLine(canvas, i);

                // draw line label
                if (this.labels[i] != null && this.labels[i].length() > 0) {
                    canvas.drawText(this.labels[i], labelOrigin.x, labelOrigin.y, textPaint);
                }

                canvas.translate(0f, -this.lineSpacing);
            }
        } catch (NullPointerException e) {
            // do nothing
        }

        // restore canvas
        canvas.restoreToCount(saveCount);
    }

    private void drawLine(Canvas canvas, int i) {
        // Mode is 1 only for row 0 while an entry is being typed; rows drawn whole pass 2 instead.
        int mode = i == 0 && entryActive ? 1 : 0;
        final StringBuilder line = lines[i];
        int length = line.length();
        // Only the first 'e' splits digits from exponent. Without one, the whole row is main
        // digits.
        int exponent = line.indexOf("e");
        int endOfLine = exponent >= 0 ? exponent : length;

        // draw digits
        if (plainText[i]) {
            // base renderer - truncate
            truncated |= primaryRenderer.draw(canvas, line, 0, length, 2);
            if (showExponent) {
                // nothing to draw
                truncated |= exponentRenderer.draw(canvas, "", 0, 0, 0);
            }
        } else {
            // draw main display
            truncated |= primaryRenderer.draw(canvas, line, 0, endOfLine, mode);

            if (showExponent) {
                if (exponent >= 0) {
                    // drawExponent sign/value
                    truncated |= exponentRenderer.draw(canvas, line, exponent + 1, length, 0);
                    // draw "x10"
                    canvas.drawText("x10", exponentLabelBounds.left, exponentLabelBounds.bottom, annunciatorPaint);

                } else {
                    // show nothing
                    truncated |= exponentRenderer.draw(canvas, "", 0, 0, 0);

                    // segmented display - show "faint" x10
                    if (this.style == DisplayStyle.LCD || this.style == DisplayStyle.DOT) {
                        // redraw "x10"
                        annunciatorPaint.setColor(accentColor);
                        // Faint x10 in the accent colour. annunciatorPaint also draws the
                        // annunciator row, so its colour is put back straight after.
                        canvas.drawText("x10", exponentLabelBounds.left, exponentLabelBounds.bottom, annunciatorPaint);
                        annunciatorPaint.setColor(foregroundColor);
                    }
                }
            }
        }
    }

    /**
     * Arithmetic symbols draw at 1.5 times the base symbol scale; NCR, NPR and ROOT draw at 1.2
     * times.
     */
    private float operatorScale(final Key op) {
        switch (op) {
            case ADD:
            case SUB:
            case MUL:
            case DIV:
            case POW:
                return 1.5f;

            case NCR:
            case NPR:
            case ROOT:
                return 1.2f;

            default:
                return 1f;
        }
    }

    /**
     * Renders to a new bitmap
     *
     * @return
     */
    public Bitmap renderBitmap() {
        // ensure layout is correct
        if (this.layoutDirty) {
            computeLayout();
            this.layoutDirty = false;
        }

        // RGB_565 has no alpha channel; draw fills every pixel first. width and height must be
        // positive for createBitmap.
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);

        return bitmap;
    }

    /**
     * Renders an icon
     *
     * @param scale
     * @return
     */
    public Bitmap renderIcon(float scale) {
        // outer size
        final float w = showExponent ? exponentBounds.right - mainBounds.left : digitWidth;
        // The icon frames row 0's digit area from the last layout, including the exponent field
        // when shown. The border is 20% of the digit height on each side. E.g. digit height 30:
        // border 6, total 42 units; scale 0.5 gives a 21-pixel bitmap.
        final float h = this.digitHeight;
        final float border = h * 0.2f;

        final float tw = w + 2f * border;
        final float th = 2f * border + h;

        final int width = (int) (tw * scale);
        final int height = (int) (th * scale);

        // The frame stroke is 10% of the bitmap height.
        this.iconPaint.setStrokeWidth(height * 0.1f);

        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        canvas.save();

        // fill background
        canvas.drawRect(0, 0, width, height, backgroundPaint);
        canvas.drawRect(0, 0, width, height, iconPaint);

        // Scaled before translating, so the offsets below are in layout units. The last offset
        // moves the top-left corner of mainBounds onto the border.
        canvas.scale(scale, scale);
        canvas.translate(border, border);

        canvas.translate(-mainBounds.left, -mainBounds.top);

        drawLine(canvas, 0);

        canvas.restore();

        // done
        return bitmap;

    }

    /**
     * Load state from provided settings
     *
     * @param settings
     */
    public void loadState(SettingsStore settings) {
        // setStyle and setStackView each rebuild the renderers. The stack view is read within 1 to
        // 4.
        setStyle((DisplayStyle) settings.get("displayStyle", this.style, DisplayStyle.class));
        setStackView(settings.getClamped("rpnView", this.stackView, 1, 4));
    }

    /**
     * Save state to provided settings
     *
     * @param settings
     */
    public void saveState(SettingsStore settings) {
        settings.put("displayStyle", this.getStyle());
        settings.putString("rpnView", Integer.toString(this.getStackView()));
    }

    /**
     * Initialise state of display (as currently displayed by other views
     */
    public void initialize(int digits, CalcValue result, Key operator) {
        // instantiate settings
        settings = new Calculator();
        // A standalone Calculator with no engine. It must be in place before updateAnnunciators and
        // refresh, which both read this.settings.
        settings.setDisplayDigits(digits);

        // default settings
        ViewSettings flags = new ViewSettings();
        flags.repeatActive = false;

        // apply base result, class, theme
        setTheme(KeyboardTheme.DEFAULT);
        updateAnnunciators(flags, settings);

        if (result != null)
            showResult(result, 0, settings);

        else
            lines[0].setLength(0);

        // A null operator is allowed; draw then skips the symbol.
        setOperator(operator);

        // rebuild renderer
        refresh();
    }
}
