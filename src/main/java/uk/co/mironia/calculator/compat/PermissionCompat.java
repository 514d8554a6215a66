/*
 * Checks and requests runtime permissions with the API 23 calls. The outcome of a request reaches
 * the activity's onRequestPermissionsResult with the same requestCode.
 */
package uk.co.mironia.calculator.compat;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionCompat {
    static boolean checkPermission(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
