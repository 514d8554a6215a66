/*
 * A popup menu that the caller fills through getMenu, shows, and listens to for selections.
 */
package uk.co.mironia.calculator.compat;

import android.view.Menu;

/**
 * Wraps a popup menu.
 *
 */
public interface PopupMenuHost {
    Menu getMenu();

    void show();

    void setOnMenuItemClickListener(
            OnMenuItemSelectedListener onMenuItemSelectedListener);
}
