/*
 * Receives the chosen menu item and returns whether the selection was handled.
 */
package uk.co.mironia.calculator.compat;

import android.view.MenuItem;

public interface OnMenuItemSelectedListener {
    boolean onMenuItemSelected(MenuItem item);
}
