/*
 * Treats a smallest screen width of 600dp or more as wide, so 600 is wide and 599 is not.
 */
package uk.co.mironia.calculator.compat;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(13)
abstract class TabletScreen {
    static boolean hasWideScreen(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
