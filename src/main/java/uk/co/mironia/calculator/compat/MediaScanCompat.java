/*
 * Asks the media scanner to scan the given paths, passing the application context and no MIME
 * types or completion callback.
 */
package uk.co.mironia.calculator.compat;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.MediaScannerConnection;

@TargetApi(8)
abstract class MediaScanCompat {
    public static void scanFiles(Context context, String[] paths) {
        MediaScannerConnection.scanFile(context.getApplicationContext(), paths, null, null);
    }
}
