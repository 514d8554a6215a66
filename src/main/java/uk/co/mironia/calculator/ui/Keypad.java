/*
 * Shows a grid of calculator keys, where each cell has a shift legend above a button, and reports
 * taps to a KeyListener. initView fixes the grid size from the constructor arguments or XML
 * attributes and creates every cell once. updateLegends assigns keys from a table with two key
 * rows per keypad row. onLayout then places each cell, and keys with a span wider than one column
 * cover the cells to their right. Clicks and long clicks on buttons pass the button key and the
 * legend key to the listener, with a flag for a long press.
 */
package uk.co.mironia.calculator.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.RealCalc.Styleables;
import uk.co.mironia.calculator.CalcActivity;
import uk.co.mironia.calculator.CalcMode;
import uk.co.mironia.calculator.keys.Key;

public class Keypad extends FrameLayout implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Gets every key event; while null, clicks and long clicks do nothing.
	 */
	private KeyListener listener = null;

	/**
	 * These defaults apply unless the first constructor or XML attributes replace them; they size
	 * the cells array once in initView.
	 */
	private int rows = 4;
	private int columns = 5;
	/**
	 * Share of each cell's padded height given to the legend, with the rest going to the button;
	 * at 0.25 a 92px tall cell gives a 23px legend.
	 */
	private float shiftRatio = 0.25f;
	/**
	 * Inset in pixels applied on each side of every cell, both horizontally and vertically.
	 */
	private float padX = 0;
    private float padY = 0;
    /**
     * When set, updateLegends swaps a PC button and its OVER legend so OVER becomes the main key;
     * invertFrn does the same for FRN and DMS.
     */
    private boolean invertPc = false;
    private boolean invertFrn = false;
	/**
	 * Indexed [row][column]; its size stays fixed after initView.
	 */
	private KeyCell[][] cells;
    /**
     * Gates onLongClick, so the shifted key can be turned off without touching the legends.
     */
    private boolean longClickEnabled = true;

	/**
	 * Used from code; attrs is null here, so the padding comes only from the dimension resources.
	 */
	public Keypad(Context context, int rows, int columns, float shiftRatio) {
		super(context);
		this.rows = rows;
		this.columns = columns;
		this.shiftRatio = shiftRatio;
		initView(context, null);
	}

	public Keypad(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context, attrs);
	}

	public Keypad(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context, attrs);
	}

	/**
	 * Padding defaults are read from resources before the attributes so that XML values override
	 * them. The cells are built only after rows and columns are final, because the array cannot be
	 * resized later.
	 */
	private void initView(Context context, AttributeSet attrs) {
		padX = context.getResources().getDimension(R.dimen.keypad_default_pad_x);
		padY = context.getResources().getDimension(R.dimen.keypad_default_pad_y);
		if (attrs != null) {
			// Attribute order: rows, columns, shift ratio, pad x, pad y
			TypedArray a = context.obtainStyledAttributes(attrs, Styleables.keypad);
			rows = a.getInt(0, rows);
			columns = a.getInt(1, columns);
			shiftRatio = a.getFloat(2, shiftRatio);
			padX = a.getDimension(3, padX);
            padY = a.getDimension(4, padY);
			a.recycle();
		}
		cells = new KeyCell[rows][columns];
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				KeyCell cell = new KeyCell(context);
				cell.button.setOnClickListener(this);
                cell.button.setOnLongClickListener(this);
				// Each cell adds two children, and onLayout positions both of them itself.
				addView(cell.legend);
				addView(cell.button);
				cells[row][column] = cell;
			}
		}
	}
	
	public final void applyTheme(final CalcMode mode) {
		this.setBackgroundColor(mode.keypadBackground);
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				cells[row][column].button.setMode(mode);
                // ShiftLegend keeps a static paint shared by every legend, so this recolors the
                // highlight of all legends at once.
                ShiftLegend.applyTheme(mode);
			}
		}
	}
	
	public final void setListener(KeyListener listener) {
		this.listener = listener;
	}

    public final boolean isLongClickEnabled()
    {
        return longClickEnabled;
    }

    public final void setLongClickEnabled(boolean longClickEnabled)
    {
        this.longClickEnabled = longClickEnabled;
    }

	public final int getRows() {
		return rows;
	}
	
	public final int getColumns() {
		return columns;
	}



    public final void setInvertPc(boolean invertPc) {
        this.invertPc = invertPc;
    }

    public final boolean isInvertPc() {
        return invertPc;
    }


    public final void setInvertFrn(boolean invertFrn) {
        this.invertFrn = invertFrn;
    }

    public final boolean isInvertFrn() {
        return invertFrn;
    }

    /**
     * Indices outside rows or columns throw ArrayIndexOutOfBoundsException.
     */
    public final CalcButton getButton(int row, int column) {
		return cells[row][column].button;
	}

	public final ShiftLegend getLegend(int row, int column) {
		return cells[row][column].legend;
	}

	/**
	 * keys must have at least 2*rows rows and columns columns; for example, keypad row 1 reads its
	 * legends from keys[2] and its buttons from keys[3]. A null entry keeps that cell's current
	 * key, and hidden keys show as NONE. requestLayout follows because new keys may have different
	 * spans.
	 */
	public final void updateLegends(Key[][] keys) {
		// Each keypad row takes two rows of keys: legend above, button below
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				KeyCell cell = cells[row][column];
				Key btnKey = keys[row*2+1][column];
				Key legendKey = keys[row*2][column];
                // The swap needs both the button key and the legend key to match the pair exactly;
                // any other combination is left alone.
                if (invertPc && btnKey == Key.PC && legendKey == Key.OVER) {
                    btnKey = Key.OVER;
                    legendKey = Key.PC;
                }
                if (invertFrn && btnKey == Key.FRN && legendKey == Key.DMS) {
                    btnKey = Key.DMS;
                    legendKey = Key.FRN;
                }
				if (btnKey != null) {
					btnKey = btnKey.isHidden() ? Key.NONE : btnKey;
					cell.button.setKey(btnKey);
				}
				if (legendKey != null) {
					legendKey = legendKey.isHidden() ? Key.NONE : legendKey;
					cell.legend.setLegendKey(legendKey);
				}
			}
		}
		requestLayout();
	}

	/**
	 * Applies the same swap and hidden-key rules as updateLegends to a single cell.
	 */
	private void applyLegends(KeyCell cell, Key btnKey, Key legendKey) {
        if (invertPc && btnKey == Key.PC && legendKey == Key.OVER) {
            btnKey = Key.OVER;
            legendKey = Key.PC;
        }
        if (invertFrn && btnKey == Key.FRN && legendKey == Key.DMS) {
            btnKey = Key.DMS;
            legendKey = Key.FRN;
        }
        if (btnKey != null) {
            btnKey = btnKey.isHidden() ? Key.NONE : btnKey;
            cell.button.setKey(btnKey);
        }
        if (legendKey != null) {
            legendKey = legendKey.isHidden() ? Key.NONE : legendKey;
            cell.legend.setLegendKey(legendKey);
        }
    }

	/**
	 * Lets each button and legend redraw its active state after the calculator state has changed.
	 */
	public final void refreshLabels() {
		for (int row = 0; row < rows; row++) {
			for (int column = 0; column < columns; column++) {
				KeyCell cell = cells[row][column];
				cell.button.syncChecked();
				cell.legend.updateActive();
			}
		}
	}

	/**
	 * Drops the cell insets so that the keys fill their cells completely.
	 */
	public final void resetPadding() {
	    padX = 0;
	    padY = 0;
		this.requestLayout();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		int finalWidth = measureWidth(widthMeasureSpec);
	    int finalHeight = measureHeight(heightMeasureSpec);

	    setMeasuredDimension(finalWidth, finalHeight);
	}
	
	/**
	 * When the mode is not EXACTLY, asks for 64dp per column; at density 2 with 5 columns that is
	 * 640px, capped to 600 if AT_MOST allows 600. UNSPECIFIED keeps 640.
	 */
	private int measureWidth(int measureSpec) {
	    int result = 0;

	    // Decode the measurement specifications.
	    final int specMode = MeasureSpec.getMode(measureSpec);
	    final int specSize = MeasureSpec.getSize(measureSpec);

	    if (specMode != MeasureSpec.EXACTLY) {

	        // 64dp per column, converted to pixels
	        float desiredWidth = 64 * getResources().getDisplayMetrics().density * columns;
	        result = (int) desiredWidth;

	        if (specMode == MeasureSpec.AT_MOST) {
	            // Respect AT_MOST value if that was what is called for by measureSpec
	            result = Math.min(result, specSize);
	        }
	        
	    } else {
	        // If we've been given EXACTLY, just use it
	        result = specSize;
	    }

	    return result;
	}

	/**
	 * Mirrors measureWidth using rows; at density 2 with 4 rows it wants 512px.
	 */
	private int measureHeight(int measureSpec) {
	    int result = 0;

	    // Decode the measurement specifications.
	    final int specMode = MeasureSpec.getMode(measureSpec);
	    final int specSize = MeasureSpec.getSize(measureSpec);
	    
	    if (specMode != MeasureSpec.EXACTLY) {

	        // 64dp per row, converted to pixels
	        float desiredHeight = 64 * getResources().getDisplayMetrics().density * rows;
	        result = (int) desiredHeight;

	        if (specMode == MeasureSpec.AT_MOST) {
	            // Respect AT_MOST value if that was what is called for by measureSpec
	            result = Math.min(result, specSize);
	        }
	        
	    } else {
            // If we've been given EXACTLY, just use it
            result = specSize;
	    }

	    return result;
	}

	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {

		// Let FrameLayout do its layout first
		super.onLayout(changed, left, top, right, bottom);

		// Cells properly sized for the mode's layout
		final int width = right - left - getPaddingLeft() - getPaddingRight();
		final int height = bottom - top - getPaddingTop() - getPaddingBottom();

		float cellWidth = (float) width / (float) columns;
		float cellHeight = (float) height / (float) rows;
		for (int row = 0; row < rows; row++) {
			// With a 400px content height, 4 rows and padY 4, row 1 gets cellTop 104 and
			// cellBottom 196. shiftBottom is then 104 + 92*0.25 = 127, so the legend covers
			// 104–127 and the button covers 127–196.
			int cellTop = (int) (getPaddingTop() + row*cellHeight + padY);
			int cellBottom = (int) (getPaddingTop() + (row+1)*cellHeight - padY);
			int shiftBottom = (int) (cellTop + (cellBottom - cellTop) * shiftRatio);
			for (int column = 0; column < columns; column++) {
				KeyCell cell = cells[row][column];
				Key key = cell.button.getKey();
				// A null key counts as one column wide. A spanning key stretches the right edge
				// over span columns.
				int span = key == null ? 1 : key.span;
				int cellLeft = (int) (getPaddingLeft() + column*cellWidth + padX);
				int cellRight = (int) (getPaddingLeft() + (column+span)*cellWidth - padX);
				cell.legend.layout(cellLeft, cellTop, cellRight, shiftBottom);
				cell.button.layout(cellLeft, shiftBottom, cellRight, cellBottom);
				cell.legend.setVisibility(View.VISIBLE);
				cell.button.setVisibility(View.VISIBLE);
				// Moves column past the covered cells so the outer loop resumes after them. The
				// covered cells become INVISIBLE but are not laid out again, so they keep their
				// old bounds.
				for (int extra = 1; extra < span; extra++) {
					column++;
					KeyCell extraCell = cells[row][column];
					extraCell.legend.setVisibility(View.INVISIBLE);
					extraCell.button.setVisibility(View.INVISIBLE);
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// A plain tap always sends isLong=false, even when the legend is empty.
		if ((v instanceof CalcButton) &&
			(listener != null))
		{
			CalcButton b = (CalcButton) v;
			ShiftLegend legend = b.getLegend();
			listener.onKey(b.getKey(), legend.getLegendKey(), false);
		}
	}

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the press unconsumed, so a long press on a button with no legend,
        // or with long clicks disabled, still ends in a normal click.
        if ((v instanceof CalcButton) &&
                (listener != null) &&
                longClickEnabled)
        {
            CalcButton b = (CalcButton) v;
            ShiftLegend legend = b.getLegend();
            if (legend.getLegendKey() != null &&  legend.getLegendKey() != Key.NONE) {
                // Gives feedback and flashes the legend before sending the event, which tells the
                // user the shifted key was taken.
                CalcActivity.performKeyFeedback();
                legend.flash();
                listener.onKey(b.getKey(), legend.getLegendKey(), true);
                return true;
            } else {
                return false;
            }
        }
        return false;
    }
}
