/*
 * Sets sensor-driven orientation requests that need API 9: portrait or landscape in either
 * direction, or any of the four orientations.
 */
package uk.co.mironia.calculator.compat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.pm.ActivityInfo;

@TargetApi(9)
abstract class OrientationCompat {

    static void lockSensorPortrait(Activity activity) {
        // The sensor picks upright or upside-down portrait.
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    static void lockSensorLandscape(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    static void setFullSensorOrientation(Activity activity) {
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
    }
}
