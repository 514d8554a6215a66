/*
 * Holds the calls that need API 11 platform features: the vibrator check, the action bar, menu
 * item display, software layers, popup menus and text drag and drop. VersionCompat calls each of
 * these behind an SDK level check.
 */
package uk.co.mironia.calculator.compat;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.MenuItem;
import android.view.View;

@TargetApi(11)
abstract class HoneycombCompat {

    static boolean hasVibrator(Context context) {
        Vibrator vibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
        // A missing vibrator service counts as no vibrator.
        return vibrator == null ? false : vibrator.hasVibrator();
    }

    static void setShowAsAction(MenuItem item, boolean show) {
        // Either way the item goes in the action bar when there is room, and show only adds its
        // title text.
        item.setShowAsAction(show ? MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT :
                MenuItem.SHOW_AS_ACTION_IF_ROOM);
    }

    static void enableSoftwareLayer(View view) {
        view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    static PopupMenuHost createPopupMenu(Context context, View view) {
        return new PopupMenuWrapper(context, view);
    }

    static void setActionBarShown(Activity activity, boolean shown) {
        ActionBar bar = activity.getActionBar();
        if (bar != null) {
            if (shown) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }

    static void startTextDrag(View view, String textData, Bitmap bitmap) {
        ClipData.Item item = new ClipData.Item(textData);
        String[] mimeTypes = {ClipDescription.MIMETYPE_TEXT_PLAIN};
        ClipData clipData = new ClipData("RealCalc Value", mimeTypes, item);
        View.DragShadowBuilder shadowBuilder = new BitmapShadowBuilder(bitmap);
        // The LocalDragState marks the drag as started here, so this app's own DragListenerAdapter
        // listeners refuse it.
        view.startDrag(clipData, shadowBuilder, new LocalDragState(), 0);
    }

    static void setDragCallback(View view, DragCallback callback) {
        if (callback != null) {
            view.setOnDragListener(new DragListenerAdapter(callback));
        } else {
            // A null callback removes any listener, so the view no longer takes part in drags.
            view.setOnDragListener(null);
        }
    }
}
