/*
 * Backs PopupMenuHost with one platform PopupMenu, which is created in the constructor and
 * anchored to the given view.
 */
package uk.co.mironia.calculator.compat;

import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.PopupMenu;

final class PopupMenuWrapper implements PopupMenuHost {
    final Context context;
    final View view;
    private final PopupMenu popupMenu;

    PopupMenuWrapper(Context context, View view) {
        this.context = context;
        this.view = view;
        popupMenu = new PopupMenu(this.context, this.view);
    }

    @Override
    public Menu getMenu() {
        return popupMenu.getMenu();
    }

    @Override
    public void show() {
        popupMenu.show();
    }

    @Override
    public void setOnMenuItemClickListener(
            final OnMenuItemSelectedListener listener) {
        // Each call wraps the listener in a new adapter and replaces any listener that was set
        // earlier.
        popupMenu.setOnMenuItemClickListener(new MenuItemClickAdapter(this,
                listener));
    }
}
