/*
 * Splits a numeric string into parts, then measures and draws them in scientific or fraction
 * notation. The constructor picks the form. An 'e' gives a mantissa and an exponent. One slash
 * gives a simple fraction, which may be negative. Two slashes give a whole part followed by a
 * fraction. Anything else is a plain mantissa. measure must be called before drawParts, because it
 * stores the text size and the width of each part that drawing uses to advance x.
 */
package uk.co.mironia.calculator.dialog;

import android.graphics.Canvas;
import android.graphics.Paint;

class MathText
{
    public final String mantissa;
    public final String exponent;
    public final String numerator;
    public final String denominator;

    private float textSize;
    private float mantissaWidth;
    private float tenWidth;
    private float exponentWidth;
    private float numeratorWidth;
    private float slashWidth;
    private float denominatorWidth;

    public MathText( String content )
    {
        int len = content.length();
        int ePos = content.indexOf( "e" );
        int slashPos = content.indexOf( "/" );
        int secondSlashPos = content.indexOf( "/", slashPos + 1 );
        // The 'e' test comes first, so "1e5" gives mantissa "1" and exponent "5", drawn as x10
        // followed by a raised 5.
        if ( ePos >= 0 ) {
            this.mantissa = content.substring( 0, ePos );
            this.exponent = content.substring( ePos + 1, len );
            numerator = null;
            denominator = null;
        }
        else if ( slashPos >= 0 && secondSlashPos < 0 ) {
            int start = 0;
            if ( content.charAt( 0 ) == '-' ) {
                start = 1;
                this.mantissa = "-";
            }
            else {
                this.mantissa = null;
            }
            numerator = content.substring( start, slashPos );
            denominator = content.substring( slashPos + 1, len );
            exponent = null;
        }
        else if ( slashPos >= 0 && secondSlashPos >= 0 ) {
            this.mantissa = content.substring( 0, slashPos );
            numerator = content.substring( slashPos + 1, secondSlashPos );
            denominator = content.substring( secondSlashPos + 1, len );
            exponent = null;
        }
        else {
            this.mantissa = content;
            exponent = null;
            numerator = null;
            denominator = null;
        }
    }

    public float measure( Paint paint, float textSize )
    {
        this.textSize = textSize;
        if ( mantissa != null ) {
            paint.setTextSize( textSize );
            mantissaWidth = paint.measureText( mantissa );
        }
        if ( exponent != null ) {
            // The exponent, its x10 prefix, the numerator and the denominator use 70% of the base
            // size; the mantissa and the slash use the full size.
            paint.setTextSize( textSize * 0.7f );
            tenWidth = paint.measureText( "x10" );
            exponentWidth = paint.measureText( exponent );
        }
        if ( numerator != null ) {
            paint.setTextSize( textSize * 0.7f );
            numeratorWidth = paint.measureText( numerator );
            denominatorWidth = paint.measureText( denominator );
            paint.setTextSize( textSize );
            slashWidth = paint.measureText( "/" );
        }
        // Widths of parts that are absent are never assigned and stay zero, so the sum covers only
        // the parts present.
        return mantissaWidth + tenWidth + exponentWidth + numeratorWidth + slashWidth + denominatorWidth;
    }

    public void drawParts( Canvas canvas, float x, int y, Paint paint )
    {
        if ( mantissa != null ) {
            paint.setTextSize( textSize );
            canvas.drawText( mantissa, x, y, paint );
            x += mantissaWidth;
        }
        if ( exponent != null ) {
            paint.setTextSize( textSize * 0.7f );
            canvas.drawText( "x10", x, y, paint );
            x += tenWidth;
            // Raised above the baseline by 30% of the base text size; the numerator below uses the
            // same offset.
            canvas.drawText( exponent, x, y - textSize * 0.3f, paint );
            x += exponentWidth;
        }
        if ( numerator != null ) {
            paint.setTextSize( textSize * 0.7f );
            canvas.drawText( numerator, x, y - textSize * 0.3f, paint );
            x += numeratorWidth;
            paint.setTextSize( textSize );
            canvas.drawText( "/", x, y, paint );
            x += slashWidth;
            paint.setTextSize( textSize * 0.7f );
            canvas.drawText( denominator, x, y, paint );
            x += denominatorWidth;
        }
    }
}
