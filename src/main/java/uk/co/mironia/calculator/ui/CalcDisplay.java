/*
 * Draws a calculator LCD as an Android View: a bevelled panel, a status line, rows of register
 * text and an operator icon. Callers push state through the DisplayListener setters, each of which
 * stores the value and invalidates, and onDraw renders purely from that stored state. Geometry
 * lives in a fixed 320-unit-wide logical space whose height grows with the stack row count.
 * updateLayout rebuilds that geometry and requests layout, onMeasure then sizes the view to keep
 * the aspect ratio, and onSizeChanged turns the final size into the scale factors onDraw applies.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import uk.co.mironia.calculator.CalcTheme;
import uk.co.mironia.calculator.PaintUtils;
import uk.co.mironia.calculator.Register;
import uk.co.mironia.calculator.ViewSetup;
import uk.co.mironia.calculator.b.CalcMode;
import uk.co.mironia.calculator.b.DisplayListener;
import uk.co.mironia.calculator.b.Key;
import uk.co.mironia.calculator.b.StatusFlags;
import uk.co.mironia.calculator.c.Expression;
import uk.co.mironia.calculator.c.Token;

public class CalcDisplay
extends View
implements DisplayListener
{
	/**
	 * Horizontal advance of one character in logical units; drawLarge and drawSmall step drawX
	 * left by fractions of these.
	 */
	private static final float LARGE_CHAR_WIDTH = 20f;
	private static final float SMALL_CHAR_WIDTH = 13.3f;
	
	/**
	 * Logical width of the LCD; all drawing coordinates assume it, and onDraw scales it to the
	 * real view width.
	 */
	private static final int DISPLAY_WIDTH = 320;
	/**
	 * In decimal, mantissa digits end here and the "x10" marker starts 2 units to its right,
	 * leaving the panel's right end for exponent digits.
	 */
	private static final int EXPONENT_COLUMN = 272;
	private static final int HEADER_Y = 16;
	/**
	 * Each stack row beyond the first adds this to the 54-unit single-row height, e.g. 3 rows give
	 * 2 * 30 + 54 = 114.
	 */
	private static final int ROW_HEIGHT = 30;
	private static final int PADDING = 4;    // margin between edge of physical view and LCD graphics
	
	/**
	 * Negative, so adding it to a screenRect edge moves outward: the bevel strips sit 3 units
	 * outside the panel, e.g. left edge 4 becomes 1.
	 */
	private static final int CORNER_OFFSET = -3;
	private static final char DEGREE_SYMBOL = 0x00B0;
	
	/**
	 * Index 0 is the entry row, drawn at the bottom; each higher index is drawn one ROW_HEIGHT
	 * further up.
	 */
	private final Register[] registers;
	private Key operator;
	/**
	 * True while register 0 holds typed input; set by appendInput, cleared by any other write to
	 * register 0, and read by onDraw to stop fraction layout on the entry row.
	 */
	private boolean pendingInput;
	public final StringBuilder statusText;
	
	/**
	 * 10 reserves room for an exponent at the right; any other base lets digits run to the full
	 * content width.
	 */
	private int base;
	
	private static final String[] STACK_LABELS = { "X:", "Y:", "Z:" };
	private static final String[] EMPTY_LABELS = { "", "", "" };
	
	private boolean stackMode;
	private int stackCount;      // number of registers to display when in stack mode
	/**
	 * Indexed by row in onDraw; empty strings are skipped, so outside stack mode no labels appear.
	 */
	private String[] labels;
	
	// Graphics attributes
	private final Path leftEdgePath;
	private final Path rightEdgePath;
	private float scaleX;
	private float scaleY;
	private int displayHeight;
	private final Rect padding;
	private final RectF screenRect;
	private final RectF iconRect;
	/**
	 * Equals 0.078125, so the 280-unit icon frame is drawn 21.875 logical units square.
	 */
	private final float ICON_SCALE = 0.0078125f * 10f;
	private float iconX;
	private float iconY;
	
	// Drawing state
	private float drawX;
	private float drawY;
	/**
	 * Single-character buffer reused for each glyph so drawText needs no per-character String.
	 */
	private char[] charBuffer;
	
	private final Handler handler;
	private final Runnable blinkRunnable;

	private int backgroundColor;
	private int textColor;
	
	
	// Paints
	private final Paint panelPaint;
	private final Paint leftEdgePaint;
	private final Paint rightEdgePaint;
	private final Paint largeTextPaint;
	private final Paint smallTextPaint;
	private final Paint exponentPaint;
	private final Paint resultPaint;
	private final Paint labelPaint;
	private final Paint statusPaint;
	private final Paint bitmapPaint;
	private final Paint iconPaint;

    
    {
		// Instance initialiser runs before every constructor body, so showPreview in the editor
		// constructors sees fully built fields.
		registers = new Register[] { new Register(), new Register(), new Register() };
        operator = null;
        pendingInput = false;
        
        stackCount = 1;   // default display one line (X:) when stack mode enabled
        labels = EMPTY_LABELS;
        statusText = new StringBuilder(64);
        
        leftEdgePath = new Path();
        rightEdgePath = new Path();
        scaleX = 1f;
        scaleY = 1f;
        // Height for one row; updateLayout recomputes it from stackCount.
        displayHeight = 54;
        padding = new Rect();
        screenRect = new RectF(PADDING, PADDING, DISPLAY_WIDTH - PADDING, displayHeight - PADDING);
        iconRect = new RectF(-140f, -140f, 140f, 140f);   // 280 px square
        // Icon centre x: 7 + 21.875 / 2 = 17.9375, so the icon's left edge sits at 7.
        iconX = 7f + iconRect.width() * ICON_SCALE / 2f;
        // Icon centre y: 54 - 4 - 3 - 10.9375 = 36.0625, putting the icon's bottom 3 units above
        // the panel bottom at 50.
        iconY = displayHeight - PADDING + CORNER_OFFSET - iconRect.height() * ICON_SCALE / 2f;
        
        // Graphics state
        drawX = 0;
        drawY = 0;
        charBuffer = new char[1];
   
        // Action helpers
        handler = new Handler();
        blinkRunnable = new BlinkTask(this);

        // Default settings
        backgroundColor = 0xff585858;
        textColor = 0xff000000;
        
        // Paints
        panelPaint = PaintUtils.createPaint(0xff8eb498);
        leftEdgePaint = PaintUtils.createPaint(0xff404040);
        rightEdgePaint = PaintUtils.createPaint(0xff787878);
        largeTextPaint = new Paint();
        smallTextPaint = new Paint();
        exponentPaint = new Paint();
        resultPaint = new Paint();
        labelPaint = new Paint();
        statusPaint = new Paint();
        bitmapPaint = new Paint();
        iconPaint = new Paint();

        largeTextPaint.setColor(0xff000000);
        largeTextPaint.setTextAlign(Paint.Align.LEFT);
        largeTextPaint.setAntiAlias(true);
        largeTextPaint.setTypeface(Typeface.MONOSPACE);
        largeTextPaint.setTextSize(36f);
        largeTextPaint.setTextScaleX(0.95f);
        smallTextPaint.setColor(0xff000000);
        smallTextPaint.setTextAlign(Paint.Align.LEFT);
        smallTextPaint.setAntiAlias(true);
        smallTextPaint.setTypeface(Typeface.MONOSPACE);
        smallTextPaint.setTextSize(24f);
        smallTextPaint.setTextScaleX(0.95f);
        exponentPaint.setColor(0xff000000);
        exponentPaint.setTextAlign(Paint.Align.RIGHT);
        exponentPaint.setAntiAlias(true);
        // The cast applies to LARGE_CHAR_WIDTH only, so this is integer arithmetic: 20 * 9 / 10 =
        // 18.
        exponentPaint.setTextSize((int) LARGE_CHAR_WIDTH * 9 / 10);
        resultPaint.setColor(0xff000000);
        resultPaint.setTextAlign(Paint.Align.RIGHT);
        resultPaint.setAntiAlias(true);
        // Integer arithmetic again: 20 * 7 / 5 = 28.
        resultPaint.setTextSize((int) LARGE_CHAR_WIDTH * 7 / 5);
        labelPaint.setColor(0xff000000);
        labelPaint.setTextAlign(Paint.Align.LEFT);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextSize((int) LARGE_CHAR_WIDTH);
        statusPaint.setColor(0xff000000);
        statusPaint.setTextAlign(Paint.Align.LEFT);
        statusPaint.setAntiAlias(true);
        statusPaint.setTypeface(Typeface.MONOSPACE);
        statusPaint.setTextSize(12f);
        
        bitmapPaint.setColor(0xff000000);
        bitmapPaint.setFilterBitmap(true);
        
        iconPaint.setColor(0xff000000);
        iconPaint.setStyle(Paint.Style.STROKE);
        iconPaint.setStrokeWidth(12f);
        iconPaint.setAntiAlias(true);
        
		ViewSetup.init(this);
    }
    

    public CalcDisplay(Context context)
    {
        super(context);
    }
    

    public CalcDisplay(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        // In the layout editor no caller pushes state, so sample content is filled in to give a
        // visible preview.
        if (isInEditMode())
        {
            showPreview();
        }
    }
    
    
    public CalcDisplay(Context context, AttributeSet attrs, int defStyle)
    {
    	super(context, attrs, defStyle);
        
        if (isInEditMode())
        {
            showPreview();
        }
    }
    
    
    /**
     * Fills in sample geometry, operator, status text and register 0 for the editor preview only.
     */
    private void showPreview()
    {
    	Expression expression = Expression.create(10, 10, 0);
    	CalcMode mode = new CalcMode();
        updateLayout();
        setOperator(Key.MUL);
		statusText.append("M SHIFT     DEG");
        setRegisterExpression(Token.SAMPLE, 0, mode, expression);
    }
    
    
	public final void refresh()
    {
    	updateLayout();
    }
    
    
    /**
     * lines must lie between 1 and 3, because onDraw uses stackCount to index the three registers
     * and the three labels.
     */
    public final void setStackMode(boolean on, int lines)
    {
        stackMode = on;
        if (stackMode)
        {
            labels = STACK_LABELS;
            stackCount = lines;
        }
        else
        {
            labels = EMPTY_LABELS;
            stackCount = 1;
        }
        
        // Blank the stack
        for (Register r : registers)
        {
        	r.clear();
        }
        updateLayout();
    }
    
    
    /**
     * Copies theme colours into the paints and repaints; textColor is also kept because onDraw
     * passes it to OperatorIcon.draw.
     */
    public final void applyStyle(CalcTheme theme)
    {
        // Background border colour
    	backgroundColor = theme.borderColor;
    	
    	// Edge colours
    	if (theme.edgeColor != 0)
    	{
    		leftEdgePaint.setColor(theme.edgeColor);
    		rightEdgePaint.setColor(theme.edgeColor);
    	}
    	else
    	{
    		leftEdgePaint.setColor(PaintUtils.shade(backgroundColor, -0x18));
    		rightEdgePaint.setColor(PaintUtils.shade(backgroundColor, +0x20));
    	}
    	
    	// Panel background colour
    	panelPaint.setColor(theme.panelColor);
    	
    	// Text colour
    	textColor = theme.textColor;
    	largeTextPaint.setColor(textColor);
    	largeTextPaint.setColor(textColor);
    	smallTextPaint.setColor(textColor);
    	exponentPaint.setColor(textColor);
    	resultPaint.setColor(textColor);
    	labelPaint.setColor(textColor);
    	statusPaint.setColor(textColor);
    	bitmapPaint.setColor(textColor);
    	iconPaint.setColor(textColor);
    	
    	invalidate();
    }
    

    @Override
	public final void clearRegister(int n)
    {
    	// Any write to register 0 ends pending input, so fraction layout applies to the entry row
    	// again on the next draw.
    	if (n == 0)
    	{
    		pendingInput = false;
    	}
    	registers[n].clear();
    	invalidate();
    }
    
    
    @Override
	public final void appendInput(CharSequence s, CalcMode mode)
    {
    	pendingInput = true;
    	registers[0].setInput(s, mode);
    	invalidate();
    }
    
    
    @Override
	public final void setRegisterExpression(Token token, int n, CalcMode mode, Expression expression)
    {
    	if (n == 0)
    	{
    		pendingInput = false;
    	}
    	registers[n].setValue(token, expression, mode);
    	invalidate();
    }
    
    
    @Override
	public final void setRegisterText(String s, int n)
    {
    	if (n == 0)
    	{
    		pendingInput = false;
    	}
		registers[n].setText(s);
		invalidate();
    }
    
    
    @Override
	public final void setOperator(Key key)
    {
    	operator = key;
    	invalidate();
    }
    

    public final Key getOperator()
    {
    	return operator;
    }
    
    
    public final int getStackCount()
    {
        return stackCount;
    }
    
    
    public final String[] getLabels()
    {
        return labels;
    }
    
    
    /**
     * Returns the register's own text field rather than a copy, so changes by the caller show on
     * the next draw.
     */
    public final StringBuffer getEntryBuffer()
    {
    	return registers[0].text;
    }
    
    
    public final StringBuffer getRegisterBuffer(int i)
    {
    	return registers[i].text;
    }
    
    
    @Override
	public final void setBase(CalcMode mode)
    {
    	base = mode.base;
	    invalidate();
    }
    
    
    /**
     * Rebuilds the status line from fixed-width segments so that, in the monospace status font,
     * each indicator keeps its column. The segments are memory 2, shift 6, hyp 4, angle 7, then a
     * 10-character format or base segment. For example, memory on, DEG and FIX with 2 digits gives
     * "M " + 10 spaces + "DEG    FIX:2     ".
     */
    @Override
	public final void updateStatus(StatusFlags status, CalcMode mode)
    {
		statusText.setLength(0);
		statusText.append(status.memory ? "M " : "  ");
		statusText.append(status.shift ? "SHIFT " : "      ");
		statusText.append(status.hyp ? "HYP " : "    ");
		
		switch (mode.angleUnit)
		{
		case DEG:
			statusText.append("DEG    ");
			break;
		case RAD:
			statusText.append("   RAD ");
			break;
		case GRD:
			statusText.append("  GRAD ");
			break;
		default:
			break;
		}
		
		
		if (mode.base == 10)
		{
			// Normal mode
	    	switch (mode.format)
	    	{
	   		case ENG:
	   			// Below 9 the count shown is a single digit, which keeps the segment at 10
	   			// characters. ENG and SCI show digits + 1 (e.g. 4 shows "SCI:5"), while FIX shows
	   			// digits unchanged.
	   			if (mode.digits < 9)
	   			{
	   				statusText.append("    ENG:");
	   				statusText.append(mode.digits + 1);
	   				statusText.append(" ");
	   			}
	   			else
	   			{
	   				statusText.append("    ENG   ");
	   			}
	   			break;
	   		case FIX:
	   			if (mode.digits < 9)
	   			{
	   				statusText.append("FIX:");
	   				statusText.append(mode.digits);
	   				statusText.append("     ");
	   			}
	   			else
	   			{
	   				statusText.append("FIX       ");
	   			}
	   			break;
	   		case SCI:
	   			if (mode.digits < 9)
	   			{
	   				statusText.append("  SCI:");
	   				statusText.append(mode.digits + 1);
	   				statusText.append("   ");
	   			}
	   			else
	   			{
	   				statusText.append("  SCI     ");
	   			}
	   			break;
	   		case STD:
	   			statusText.append("          ");
	   			break;
	   		default:
	   			break;
	    	}
		}
		else
		{
			// Other base
			switch (mode.base)
			{
			case 2:
				statusText.append("      BIN ");
				break;
			case 8:
				statusText.append("   OCT    ");
				break;
			case 16:
				statusText.append("HEX       ");
				break;
			}
		}
		
		
		// Context-specific or default text
		if (stackMode)
		{
			statusText.append("STACK:");
			statusText.append(status.stackDepth);
		}
		else if (status.bracketDepth == 0)
		{
			statusText.append("    ");
		}
		else
		{
			statusText.append('(');
			statusText.append(status.bracketDepth);
			statusText.append(") ");
		}
		
		invalidate();
    }
    

    @Override
	public final void setBlinking(boolean blink)
	{
		// Posts the runnable once, 1000 ms from now; turning blinking off removes any pending
		// post.
		if (blink)
		{
			handler.postDelayed(blinkRunnable, 1000);
		}
		else
		{
			handler.removeCallbacks(blinkRunnable);
		}
	}
    
    
	/**
	 * Recomputes the geometry that depends on stackCount, e.g. 3 rows give height 114, panel
	 * bottom 110 and icon centre y 96.0625.
	 */
	private void updateLayout()
	{
		this.displayHeight = (stackCount - 1) * ROW_HEIGHT + 54;
		screenRect.bottom = displayHeight - PADDING;
		iconX = 7f + iconRect.width() * ICON_SCALE / 2f;
        iconY = displayHeight - PADDING + CORNER_OFFSET - iconRect.height() * ICON_SCALE / 2f;
        
    	// Top and left bevel: a band 3 units wide running from the panel's bottom-left corner up,
    	// then along the top, with mitred ends.
    	leftEdgePath.reset();
    	leftEdgePath.moveTo(screenRect.left, screenRect.bottom);
    	leftEdgePath.lineTo(screenRect.left, screenRect.top);
    	leftEdgePath.lineTo(screenRect.right, screenRect.top);
    	leftEdgePath.lineTo(screenRect.right - CORNER_OFFSET, screenRect.top + CORNER_OFFSET);
    	leftEdgePath.lineTo(screenRect.left + CORNER_OFFSET, screenRect.top + CORNER_OFFSET);
    	leftEdgePath.lineTo(screenRect.left + CORNER_OFFSET, screenRect.bottom - CORNER_OFFSET);
    	leftEdgePath.close();
    	
    	// Bottom and right bevel, the mirror band, drawn in the other edge paint.
    	rightEdgePath.reset();
    	rightEdgePath.moveTo(screenRect.right, screenRect.top);
    	rightEdgePath.lineTo(screenRect.right, screenRect.bottom);
    	rightEdgePath.lineTo(screenRect.left, screenRect.bottom);
    	rightEdgePath.lineTo(screenRect.left + CORNER_OFFSET, screenRect.bottom - CORNER_OFFSET);
    	rightEdgePath.lineTo(screenRect.right - CORNER_OFFSET, screenRect.bottom - CORNER_OFFSET);
    	rightEdgePath.lineTo(screenRect.right - CORNER_OFFSET, screenRect.top + CORNER_OFFSET);
    	rightEdgePath.close();
    	
    	// The measured height depends on displayHeight, so the view must be re-measured after it
    	// changes.
    	requestLayout();
	}
	

	@Override
	protected void onMeasure(int widthSpec, int heightSpec)
	{
		int sizeX = MeasureSpec.getSize(widthSpec);
		int sizeY = MeasureSpec.getSize(heightSpec);
		final int modeX = MeasureSpec.getMode(widthSpec);
		final int modeY = MeasureSpec.getMode(heightSpec);
		
		// Padding is cached here; onSizeChanged and onDraw rely on it, and they run after
		// measuring.
		padding.set(getPaddingLeft(), getPaddingTop(), getPaddingRight(), getPaddingBottom());
		
		// Work out normal size
		if (modeX == MeasureSpec.UNSPECIFIED)
		{
			sizeX = DISPLAY_WIDTH;
		}
		// Keeps the logical aspect ratio, e.g. width 640 with no padding and a single row gives
		// 640 * 54 / 320 = 108.
		int height = (sizeX - padding.left - padding.right) * displayHeight / DISPLAY_WIDTH + padding.top + padding.bottom;
		
		// Honour any height constraint
		if (modeY == MeasureSpec.AT_MOST)
		{
			// AT_MOST caps the natural height, while EXACTLY takes the given height even if this
			// distorts the aspect, because scaleY is derived separately.
			height = StrictMath.min(sizeY, height);
		}
		else if (modeY != MeasureSpec.UNSPECIFIED)
		{
			height = sizeY;
		}
		
		setMeasuredDimension(sizeX, height);
	}
	
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// The scales map logical units to pixels inside the padding; scaleY uses displayHeight as
		// it stands at the time of the size change.
		scaleX = (((float) (w - padding.left - padding.right)) / DISPLAY_WIDTH);
		scaleY = (((float) (h - padding.top - padding.bottom)) / displayHeight);
	}
		

	@Override
	protected void onDraw(Canvas canvas)
	{
		// Default
		canvas.drawColor(backgroundColor);
		
	    canvas.save();
	    
	    try
	    {
			// Translate before scale, so the padding stays in pixels and everything below is drawn
			// in logical units.
			canvas.translate(padding.left, padding.top);
			canvas.scale(scaleX, scaleY);
			
			// LCD panel
			canvas.drawRect(screenRect, panelPaint);
			canvas.drawPath(leftEdgePath, leftEdgePaint);
			canvas.drawPath(rightEdgePath, rightEdgePaint);
			canvas.drawText(statusText, 0, statusText.length(), screenRect.left + 5f, HEADER_Y, statusPaint);
			
			// Content
			final int right = DISPLAY_WIDTH - 16;
			
			// Right-hand edge of the digits; decimal leaves room for the exponent
			final int eX = (base == 10 ? EXPONENT_COLUMN : right);
			
			for (int i = 0; i < stackCount; i++)
			{
				// The baseline of row 0 sits 3 units above the panel bottom (47 for one row), and
				// each higher row sits 30 units above the one below it.
				final float y = screenRect.bottom - 3 - i * ROW_HEIGHT;
					
				// Fraction layout is used for every row except the entry row while input is being
				// typed.
				boolean formatFractions = (i > 0 || !pendingInput);
				final Register r = registers[i];
				final int rLength = r.text.length();
				// An 'e' splits the mantissa from the exponent; the digits after it are drawn
				// small at the top right, beside an "x10" marker.
				final int exponentIndex = r.text.indexOf("e");
				
				// Plain text rows are right-aligned at the end of the digit area in one
				// proportional paint.
				if (r.textOnly)
				{
					canvas.drawText(r.text, 0, rLength, eX, y - 4, resultPaint);
				}
				else if (base == 10)
				{

					drawDigits(canvas, r.text, exponentIndex >= 0 ? exponentIndex : rLength, eX, y, formatFractions);
					
					if (exponentIndex >= 0)
					{
						canvas.drawText(r.text, exponentIndex + 1, rLength, screenRect.right - 5, y - 12, exponentPaint);
						canvas.drawText("x10", EXPONENT_COLUMN + 2, y, statusPaint);
					}
				}
				else
				{
					drawDigits(canvas, r.text, rLength, eX, y, formatFractions);
				}
				
				final String label = labels[i];
				if (label.length() > 0)
				{
					canvas.drawText(label, screenRect.left + 5, y - 5, labelPaint);
				}
			}
			
			// Operator
			if (operator != null)
			{
				// The frame, centred on the origin, is mapped to the icon position and size; the
				// extra scale then enlarges the glyph inside the frame. The later canvas.restore
				// undoes both transforms.
				canvas.translate(iconX, iconY);
			    canvas.scale(ICON_SCALE, ICON_SCALE);

				canvas.drawRoundRect(iconRect, 16f, 16f, iconPaint);
				final float scaleW = operatorScale(operator);
 				canvas.scale(scaleW, scaleW);
				OperatorIcon.draw(operator, canvas, textColor);
			}
	    }
	    
	    catch (NullPointerException e)
	    {
	    	// Ignored
	    }
		
	    canvas.restore();
	}
	
	
	// Draw a string of digits. x and y are the positions for the right-hand (least significant) character.
	private void drawDigits(Canvas canvas, StringBuffer text, int length, float x, float y, boolean slash)
	{
		int slashIndex = (slash && text.indexOf("/") >= 0 ? 2 : 0);
		
		drawX = x;
		drawY = y;
		for (int i = length - 1; i >= 0; i--)
		{
			charBuffer[0] = text.charAt(i);
			switch (charBuffer[0])
			{
			case '\'':
			case DEGREE_SYMBOL:
				drawSmall(canvas, 0.5f, 0.25f, 0.6f);
				break;
			case ',':
				drawSmall(canvas, 0.4f, 0.3f, 0.1f);
				break;
			case '-':
				drawLarge(canvas, 0.8f, 0, 0.1f);
				break;
			case '.':
				drawLarge(canvas, 0.4f, 0.3f, 0);
				break;
			case '"':
				drawSmall(canvas, 0, 0.25f, 0.6f);
				break;
			case '/':
				if (slashIndex == 2)
				{
					drawLarge(canvas, 0.5f, 0.25f, 0);
				}
				else if (slashIndex != 1)
				{
					drawLarge(canvas, 0.65f, 0.2f, 0);
				}
				slashIndex--;
				break;
			case ' ':
				drawLarge(canvas, 0.2f, 0, 0);
				break;
			default:
				if (slashIndex == 2)
				{
					drawSmall(canvas, 1, 0, 0f);
				}
				else if (slashIndex == 1)
				{
					drawSmall(canvas, 1, 0, 0.6f);
				}
				else
				{
					drawLarge(canvas, 1, 0, 0);
				}
				break;
			}
		}
	}
	
	
	/**
	 * xW is the advance as a fraction of a character width; x and y shift the glyph further left
	 * and up. For example, '-' advances 16 units and is raised 2.
	 */
	private void drawLarge(Canvas canvas, float xW, float x, float y)
	{
		drawX -= xW * LARGE_CHAR_WIDTH;
		canvas.drawText(charBuffer, 0, 1, drawX - x * LARGE_CHAR_WIDTH, drawY - y * LARGE_CHAR_WIDTH, largeTextPaint);
	}
	
	
	private void drawSmall(Canvas canvas, float xW, float x, float y)
	{
		drawX -= xW * SMALL_CHAR_WIDTH;
		canvas.drawText(charBuffer, 0, 1, drawX - x * SMALL_CHAR_WIDTH, drawY - y * SMALL_CHAR_WIDTH, smallTextPaint);
	}
	
	
	// Scale applied to the operator icon
	private static float operatorScale(Key key)
	{
		float scale;
		switch (key)
		{
		case ADD:
		case SUB:
		case MUL:
		case DIV:
		case POW:
			scale = 1.5f;
			break;
		case ROOT:
		case NPR:
		case NCR:
			scale = 1.2f;
			break;
		default:
			scale = 1.0f;
			break;
		}
		return scale;
	}
}
