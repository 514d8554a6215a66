/*
 * Moves the baseline by a fraction of the font ascent and scales the text size, for both measuring
 * and drawing. The ascent is negative, so a negative shift raises text: shift -0.5 with ascent -20
 * raises it by 10.
 */
package uk.co.mironia.calculator.dialog;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

public class ScriptShiftSpan extends MetricAffectingSpan
{
    private final float shift;
    private final float scale;

    public ScriptShiftSpan( float scale, float shift )
    {
        this.scale = scale;
        this.shift = shift;
    }

    @Override
    public void updateDrawState( TextPaint paint )
    {
        // The shift uses the ascent before scaling, so it follows the unscaled size.
        paint.baselineShift -= (int)( paint.ascent() * shift );
        paint.setTextSize( paint.getTextSize() * scale );
    }

    @Override
    public void updateMeasureState( TextPaint paint )
    {
        paint.baselineShift -= (int)( paint.ascent() * shift );
        paint.setTextSize( paint.getTextSize() * scale );
    }
}
