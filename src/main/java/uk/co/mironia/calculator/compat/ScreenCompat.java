/*
 * Reads the screen size class and builds density-aware bitmap drawables, using calls available
 * from API 4.
 */
package uk.co.mironia.calculator.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

@TargetApi(4)
abstract class ScreenCompat {
    static int getScreenLayoutSize(Context context) {
        return context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    static boolean isLargeScreen(Context context) {
        // The size classes rise from small to extra large, so extra-large screens also count as
        // large.
        return getScreenLayoutSize(context) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    static BitmapDrawable createBitmapDrawable(Resources resources, Bitmap bitmap) {
        return new BitmapDrawable(resources, bitmap);
    }
}
