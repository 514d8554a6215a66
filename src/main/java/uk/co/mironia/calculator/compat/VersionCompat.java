/*
 * Reads the platform SDK level once and routes each feature to the helper class that uses the
 * matching API. On lower levels it does nothing or falls back to an older call. Calls that need
 * newer APIs sit in separate helper classes, which are called only once the level check passes.
 * init caches orientation, screen size, tablet status and vibrator presence in static fields, and
 * the getters return those cached values, so init must run before them; until then they hold the
 * Java defaults of 0 and false.
 */
package uk.co.mironia.calculator.compat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

/**
 * Version specific compatibility functions.
 *
 */
public abstract class VersionCompat {

    /**
     * Parsed from Build.VERSION.SDK once when the class loads, falling back to 3 when the text is
     * not a number.
     */
    protected static final int sdkVersion;

    private static int orientation;
    private static int screenSize;
    private static boolean tablet;
    private static boolean vibratorAvailable;

    static {
        int ver = 3;
        try {
            ver = Integer.parseInt(Build.VERSION.SDK);
        } catch (NumberFormatException e) {
            // assume SDK 3 if parsing fails
        }
        sdkVersion = ver;
    }

    public static void init(Context context) {
        // Orientation is captured at this call, so isLandscape reports the orientation as of the
        // latest init, not a live value.
        orientation = context.getResources().getConfiguration().orientation;
        if (sdkVersion >= 4) {
            screenSize = ScreenCompat.getScreenLayoutSize(context);
        } else {
            screenSize = Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }
        // The tablet test depends on the level. From 13 the smallest width must be at least 600dp,
        // from 4 the screen must be large or extra large, and below 4 no device counts.
        if (sdkVersion >= 13) {
            tablet = TabletScreen.hasWideScreen(context);
        } else if (sdkVersion >= 4) {
            tablet = ScreenCompat.isLargeScreen(context);
        } else {
            tablet = false;
        }
        if (sdkVersion >= 11) {
            vibratorAvailable = HoneycombCompat.hasVibrator(context);
        } else {
            // Below 11 there is no vibrator query, so vibration is assumed available.
            vibratorAvailable = true;
        }
    }

    public static int getSdkVersion() {
        return sdkVersion;
    }

    public static int getScreenSize() {
        return screenSize;
    }

    public static boolean isTablet() {
        return tablet;
    }

    public static boolean isSmallScreen() {
        return screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL;
    }

    public static boolean isHoneycombOrLater() {
        return sdkVersion >= 11;
    }

    public static boolean isTabletUi() {
        // True only when the level is 11 or higher and init found a tablet screen.
        return isHoneycombOrLater() && isTablet();
    }

    /**
     * Shows or hides the action bar where supported.
     *
     * @param activity The current activity.
     */
    public static void setActionBarShown(Activity activity, boolean shown) {
        if (sdkVersion >= 11) {
            HoneycombCompat.setActionBarShown(activity, shown);
        }
    }

    public static void setShowAsAction(MenuItem item, boolean show) {
        if (sdkVersion >= 11) {
            HoneycombCompat.setShowAsAction(item, show);
        }
    }

    public static boolean hasVibrator() {
        return vibratorAvailable;
    }

    public static boolean isLandscape() {
        return orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static void lockPortrait(Activity activity) {
        if (sdkVersion >= 9) {
            OrientationCompat.lockSensorPortrait(activity);
        } else {
            // Below 9 the lock is to a fixed orientation, so the upside-down direction is not
            // used.
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    public static void lockLandscape(Activity activity) {
        if (sdkVersion >= 9) {
            OrientationCompat.lockSensorLandscape(activity);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    public static void unlockOrientation(Activity activity) {
        if (sdkVersion >= 9) {
            OrientationCompat.setFullSensorOrientation(activity);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
    }

    public static void enableSoftwareLayer(View view) {
        if (sdkVersion >= 11) {
            HoneycombCompat.enableSoftwareLayer(view);
        }
    }

    public static PopupMenuHost createPopupMenu(Context context, View view) {
        // Below 11 this returns null, so callers must check for null before using the menu.
        return sdkVersion >= 11 ? HoneycombCompat.createPopupMenu(context, view) : null;
    }

    public static void scanMediaFiles(Context context, String... paths) {
        if (sdkVersion >= 8) {
            MediaScanCompat.scanFiles(context, paths);
        }
    }

    public static BitmapDrawable createBitmapDrawable(Resources resources, Bitmap bitmap) {
        // Below 4 the drawable is built without resources, so no display density is applied.
        return sdkVersion >= 4 ? ScreenCompat.createBitmapDrawable(resources, bitmap) : new BitmapDrawable(bitmap);
    }

    public static boolean hasPermission(Context context, String permission) {
        // Below 23 permissions are granted at install, so every check passes. requestPermissions
        // then does nothing and delivers no result callback.
        return sdkVersion >= 23 ? PermissionCompat.checkPermission(context, permission) : true;
    }

    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        if (sdkVersion >= 23) {
            PermissionCompat.requestPermissions(activity, permissions, requestCode);
        }
    }

    /**
     * If not supported, do nothing
     *
     * @param view source view for drag
     * @param textData text value
     * @param bitmap image representing dragged item
     */
    public static void startTextDrag(View view, String textData, Bitmap bitmap) {
        if (sdkVersion >= 11) {
            HoneycombCompat.startTextDrag(view, textData, bitmap);
        }
    }

    public static void setDragCallback(View view, DragCallback callback) {
        if (sdkVersion >= 11) {
            // Below 11 even a null callback is ignored.
            HoneycombCompat.setDragCallback(view, callback);
        }
    }

}
