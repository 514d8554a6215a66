/*
 * Holds one row's two TextViews, stored as its tag for reuse.
 */
package uk.co.mironia.calculator.adapter;

import android.widget.TextView;

class ViewHolder {
	TextView label;
	TextView value;
}
