/*
 * Offers precision choices, each previewing the current result at that precision. SCI and ENG
 * modes label rows as significant digits from 1, other modes as decimal places from 0; a tap
 * stores the row position as the digit setting.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;

import uk.co.mironia.RealCalc.R;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.calc.DisplayMode;
import uk.co.cylavik.calc.engine.DecimalCalculator;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.engine.CalcEngine;
import uk.co.cylavik.engine.CalculatorEngine;

public class PrecisionAdapter extends TwoColumnAdapter {
	private final CalculatorEngine calculator;
    private final CalcValue current;
	private final NumberFormat format;
	private final int offset;

	public PrecisionAdapter(Context context, CalcEngine engine) {
		super(context);
		this.calculator = engine.getState();
		// An error result is previewed as zero instead of its current value.
		this.current = calculator.getResult().isError() ? DecimalCalculator.DEFAULT_INSTANCE.zero : calculator.getResult();
	
		format = ItemFormatter.createStdFormat( engine.getModeManager() );
		format.notation = engine.getModeManager().getDisplayMode();
		// With SCI and a precision of 5, rows 0 to 4 show labels 1 to 5; in other modes they show
		// 0 to 4.
		offset = ((format.notation == DisplayMode.SCI || format.notation == DisplayMode.ENG) ? 1:0);
	}
	@Override
	public void initView() {
		if ((format.notation == DisplayMode.SCI || format.notation == DisplayMode.ENG)) {
			setTitleRes( R.string.dialog_sig_digits );
		} else {
			setTitleRes( R.string.dialog_dec_places );
		}
	}
	@Override
	public int getCount() {
		return format.precision;
	}
	@Override
	public CharSequence getPositionLabel(int position) {
		return Integer.toString(position + offset);
	}
	@Override
	public CharSequence getLabel(int position) {
		// Overwrites decimalPlaces on the shared format for every row rendered, so each preview
		// reflects its own position.
		format.decimalPlaces = position;
		return ItemFormatter.formatNumber( current, format);
	}
	@Override
	public Object getItem(int position) {
		return position;
	}
	@Override
	public void onItemClick(int position) {
		// Passes the position, not the shown label, so the SCI row labelled 1 sets 0.
		calculator.setDigits(position);
		cancelDialog();
	}
}
