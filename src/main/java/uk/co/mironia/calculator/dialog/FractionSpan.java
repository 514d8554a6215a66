/*
 * Replaces a range of text with a drawn value: a short arrow, then a shaded, bevelled box holding
 * the MathText rendering of the content. Every dimension scales from the height given to the
 * constructor. getSize measures the parts and stores the total width, and draw relies on that
 * stored width, so the layout must call getSize before draw.
 */
package uk.co.mironia.calculator.dialog;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.style.ReplacementSpan;

class FractionSpan extends ReplacementSpan
{
    private final MathText parts;
    private final float height;
    private final float gap;
    private final float boxStart;
    private final float textSize;

    private float width;

    public FractionSpan( String content, float height )
    {
        parts = new MathText( content );
        this.height = height;
        gap = height * 0.2f;
        boxStart = height * 0.8f;
        textSize = height * 0.9f;
    }

    @Override
    public int getSize( Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm )
    {
        // The width is the arrow area, plus a gap on each side of the text, plus the text itself.
        // For height 20 that is 16 + 8 + the text width measured at size 18.
        width = boxStart + gap * 2.0f + parts.measure( paint, textSize );
        if ( fm != null ) {
            // Reports the span as exactly height tall, sitting on the baseline with nothing below
            // it.
            fm.ascent = (int)-height;
            fm.descent = 0;
            fm.top = fm.ascent;
            fm.bottom = 0;
        }
        return (int)width;
    }

    @Override
    public void draw( Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint )
    {
        // When drawn at x 0, the span is right-aligned against the canvas clip bounds instead.
        if ( x == 0.0f ) {
            Rect clipBounds = canvas.getClipBounds();
            x = clipBounds.right - width;
        }
        float xEnd = x + width;
        float lineMid = bottom - height * 0.5f;
        float arrowOut = x + boxStart * 0.8f;
        float arrowSize = height * 0.2f;
        paint.setColor( 0xffffffff );
        canvas.drawLine( x, lineMid, arrowOut, lineMid, paint );
        canvas.drawLine( arrowOut, lineMid, arrowOut - arrowSize, lineMid - arrowSize, paint );
        canvas.drawLine( arrowOut, lineMid, arrowOut - arrowSize, lineMid + arrowSize, paint );
        // From here on, the local boxStart is the absolute left edge of the box, not the offset
        // stored in the field.
        float boxStart = x + this.boxStart;
        paint.setColor( 0xff8eb498 );
        canvas.drawRect( boxStart, bottom - height, xEnd, bottom, paint );
        // Darker top and left edges and lighter bottom and right edges give the box its bevelled
        // look.
        paint.setColor( 0xff404040 );
        canvas.drawLine( boxStart, bottom, boxStart, bottom - height, paint );
        canvas.drawLine( boxStart, bottom - height, xEnd, bottom - height, paint );
        paint.setColor( 0xff787878 );
        canvas.drawLine( boxStart, bottom, xEnd, bottom, paint );
        canvas.drawLine( xEnd, bottom, xEnd, bottom - height, paint );
        paint.setColor( 0xff000000 );
        parts.drawParts( canvas, boxStart + gap, y, paint );
    }
}
