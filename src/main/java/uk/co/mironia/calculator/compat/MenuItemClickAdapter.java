/*
 * Forwards popup menu clicks to the app's OnMenuItemSelectedListener, and the listener's return
 * value tells the popup menu whether the click was handled.
 */
package uk.co.mironia.calculator.compat;

import android.view.MenuItem;
import android.widget.PopupMenu;

class MenuItemClickAdapter implements PopupMenu.OnMenuItemClickListener {
    final PopupMenuWrapper wrapper;
    final OnMenuItemSelectedListener listener;

    MenuItemClickAdapter(PopupMenuWrapper wrapper, OnMenuItemSelectedListener listener) {
        this.wrapper = wrapper;
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return listener.onMenuItemSelected(item);
    }
}
