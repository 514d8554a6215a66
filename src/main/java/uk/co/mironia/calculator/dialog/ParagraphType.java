/*
 * Maps the one-letter paragraph code in help texts to spacing and styling. fromCode picks the type
 * from the code, and the two gaps give the blank-line spacing before and after a paragraph.
 * applyStyle adds spans over a paragraph's range in a SpannableStringBuilder.
 */
package uk.co.mironia.calculator.dialog;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

/**
 * Paragraph styles of help and about texts, picked by the code letter in the resource name (see
 * ParagraphStyle): "_p1" normal text, "_h1" a heading on a ruled band, "_q1" a FAQ question and
 * "_a1" its answer. The gaps are blank lines scaled by the given factor; RichText puts the larger
 * of one paragraph's bottom gap and the next one's top gap between them.
 */
enum ParagraphType
{
    NORMAL( 'p', 0.5f, 0.5f ),
    HEADING( 'h', 1.0f, 0.5f ),
    // No gap between a question and its answer, so a collapsed answer leaves no blank line.
    FAQ( 'q', 0.5f, 0.0f ),
    FAA( 'a', 0.0f, 0.5f );

    final char code;
    final float topGap;
    final float bottomGap;

    ParagraphType( char code, float topGap, float bottomGap )
    {
        this.code = code;
        this.topGap = topGap;
        this.bottomGap = bottomGap;
    }

    /**
     * An unknown code gives NORMAL.
     */
    static ParagraphType fromCode( char code )
    {
        // A linear scan of the four constants; their codes are distinct, so at most one can match.
        for ( ParagraphType type : values() ) {
            if ( type.code == code ) {
                return type;
            }
        }
        return NORMAL;
    }

    void applyStyle( SpannableStringBuilder b, int start, int end )
    {
        switch ( this ) {
            case HEADING:
                // The spans are exclusive-exclusive, so text inserted later at either edge of the
                // heading does not take on its style.
                b.setSpan( new StyleSpan( Typeface.BOLD ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                b.setSpan( new RelativeSizeSpan( 1.2f ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                b.setSpan( new RuledLineSpan( 0xff303030, 0xff808080 ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                break;
            case FAQ:
                b.setSpan( new StyleSpan( Typeface.BOLD ), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                break;
            // NORMAL and FAA add no spans and keep the default look.
            default:
                break;
        }
    }
}
