/*
 * Supplies a drag shadow that is a bitmap drawn at its own size, with the touch point at the
 * bitmap's centre.
 */
package uk.co.mironia.calculator.compat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.View;

final class BitmapShadowBuilder extends View.DragShadowBuilder {
    final Bitmap bitmap;
    final Paint paint = new Paint();

    BitmapShadowBuilder(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public void onProvideShadowMetrics(Point shadowSize, Point shadowTouchPoint) {
        shadowSize.x = bitmap.getWidth();
        shadowSize.y = bitmap.getHeight();
        // Integer division puts the finger at the centre and rounds down, so a 121 by 40 bitmap
        // gives touch point 60, 20.
        shadowTouchPoint.x = shadowSize.x / 2;
        shadowTouchPoint.y = shadowSize.y / 2;
    }

    @Override
    public void onDrawShadow(Canvas canvas) {
        canvas.drawBitmap(bitmap, 0, 0, paint);
    }
}
