/*
 * Lists help pages by one-based number and title; tapping a row returns the chosen zero-based page
 * index to the dialog under the key HelpDialog.pageIndex.
 */
package uk.co.mironia.calculator.adapter;

import android.content.Context;
import android.os.Bundle;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.dialog.RichTextList;

public class HelpPageAdapter extends TwoColumnAdapter {
	private final RichTextList pages;

	public HelpPageAdapter(Context context, RichTextList instructions) {
		super(context);
		pages = instructions;
	}
	@Override
	public void initView() {
		setTitleRes( R.string.dialog_help ); 
	}
	@Override
	public int getCount() {
		return pages.getCount();
	}
	@Override
	public CharSequence getPositionLabel(int position) {
		// Rows are numbered from 1, so position 0 shows "1".
		return Integer.toString(position + 1);
	}
	@Override
	public CharSequence getLabel(int position) {
		return getPageTitle(position);
	}
	public String getPageTitle(int position) {
		return pages.getTitle(position);
	}
	@Override
	public Object getItem(int position) {
		return getPageTitle(position);
	}
	@Override
	public void onItemClick(int position) {
		// With no dialog attached, a tap does nothing.
		if (dialog != null) {
			Bundle bundle = new Bundle();
			// The stored index is the raw position, not the label: the row shown as 3 sends 2.
			bundle.putInt("HelpDialog.pageIndex", position);
			// 81 identifies the help page dialog
			dialog.finishWithResult(81,bundle);
		} 
	}
}
