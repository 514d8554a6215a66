/*
 * Builds styled text from string and array resources, then turns inline markup into spans for
 * display in a TextView. The constructor appends paragraphs recursively. It drops paragraphs
 * tagged for the other edition, inserts sized gaps between paragraphs, and links FAQ question and
 * answer paragraphs into collapsible entries. The setters supply replacement strings, a key
 * resolver and fraction drawing. They must be called before the first applyTo, because
 * renderMarkup runs only once and then clears the replacements and the resolver. After rendering,
 * FAQ answers are cut out of the text; toggleFaq puts them back.
 */
package uk.co.mironia.calculator.dialog;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.SubscriptSpan;
import android.text.style.SuperscriptSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.KeyboardTheme;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.engine.KeyState;
import uk.co.cylavik.engine.KeyStateMap;

/**
 * A spanable string derived from partly-marked-up XML text found in resources
 *
 */
public class RichText
{
    private static final Map keyByName = new HashMap();

    static {
        keyByName.put( "0", Key.KP0 );
        keyByName.put( "1", Key.KP1 );
        keyByName.put( "2", Key.KP2 );
        keyByName.put( "3", Key.KP3 );
        keyByName.put( "4", Key.KP4 );
        keyByName.put( "5", Key.KP5 );
        keyByName.put( "6", Key.KP6 );
        keyByName.put( "7", Key.KP7 );
        keyByName.put( "8", Key.KP8 );
        keyByName.put( "9", Key.KP9 );
        keyByName.put( "A", Key.KPA );
        keyByName.put( "B", Key.KPB );
        keyByName.put( "C", Key.KPC );
        keyByName.put( "D", Key.KPD );
        keyByName.put( "E", Key.KPE );
        keyByName.put( "F", Key.KPF );
    }

    /**
     * True selects the paid edition, which skips resources ending in _free and keeps those ending
     * in _plus; false does the reverse.
     */
    private final boolean paid;
    /**
     * FaqEntry objects in question order; the last one receives each following answer paragraph.
     */
    private final List faqs = new ArrayList();
    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private final Map replacements = new HashMap();
    private KeyStateMap keyResolver;
    private boolean fractionsEnabled = false;
    /**
     * Set once renderMarkup has run, so later applyTo calls reuse the text already rendered.
     */
    private boolean built = false;
    private ParagraphStyle lastStyle = null;

    public RichText( Resources resources, int contentRId, boolean paid )
    {
        this.paid = paid;
        appendResource( text, resources, contentRId );
    }

    public RichText setReplacements( String[] replacements )
    {
        if ( replacements != null ) {
            // Pairs are a key followed by its value; an odd trailing element is ignored, so
            // {"a","1","b"} maps only a to 1.
            for ( int i = 0; i < replacements.length - 1; i += 2 ) {
                this.replacements.put( replacements[ i ], replacements[ i + 1 ] );
            }
        }
        return this;
    }

    public RichText setKeyResolver( KeyStateMap keyResolver )
    {
        this.keyResolver = keyResolver;
        return this;
    }

    public RichText enableFractions()
    {
        this.fractionsEnabled = true;
        return this;
    }

    public void applyTo( TextView textView )
// Apply the content to a text view
    {
        float textSize = textView.getTextSize();
        // Key images and fractions are sized at 1.5 times the view's text size, so 20px text gives
        // 30px markup.
        renderMarkup( textSize * 1.5f );
        textView.setText( text );
        // Links receive touches only with a movement method, so one is set only when a link is
        // present.
        if ( hasClickableSpans() ) {
            textView.setClickable( true );
            textView.setMovementMethod( LinkMovementMethod.getInstance() );
        }
    }

    public boolean hasClickableSpans()
    {
        return text.getSpans( 0, text.length(), ClickableSpan.class ).length > 0;
    }

    private void appendResource( SpannableStringBuilder b, Resources res, int rId )
// Append a resource - either a paragraph, or possibly an array of paragraphs
    {
        // Don't attempt to instantiate resources meant for the other version
        String name = res.getResourceEntryName( rId );
        // && binds tighter than ||, so this skips _free names in the paid edition and _plus names
        // otherwise.
        if ( name.endsWith( "_free" ) && paid || name.endsWith( "_plus" ) && !paid ) {
            return;
        }

        // If it's an array, then iterate the entries, otherwise just display
        String type = res.getResourceTypeName( rId );
        if ( "array".equals( type ) ) {
            TypedArray arrayEntries = res.obtainTypedArray( rId );
            int size = arrayEntries.length();
            boolean skip = false;
            for ( int i = 0; i < size; i++ ) {
                int elRId = arrayEntries.getResourceId( i, 0 );
                // An edition mark for the other edition sets skip, and the entry after it is
                // dropped instead of appended; an entry with id 0 is never appended.
                if ( elRId == R.array.mark_free && paid || elRId == R.array.mark_plus && !paid ) {
                    skip = true;
                }
                else if ( elRId == 0 || skip ) {
                    skip = false;
                }
                else {
                    appendResource( b, res, elRId );
                }
            }
            arrayEntries.recycle();
        }
        else {
            appendParagraph( b, res, rId );
        }
    }

    private void appendParagraph( SpannableStringBuilder b, Resources res, int rId )
// Append a single paragraph, with appropriate style
    {
        String name = res.getResourceEntryName( rId );
        ParagraphStyle style = ParagraphStyle.parse( name );
        if ( style.free && paid || style.plus && !paid ) {
            return;
        }

        // If we have a defined paragraph gap between them, output it
        if ( lastStyle != null ) {
            // The larger of the previous paragraph's bottom gap and this paragraph's top gap is
            // used; the two are not added.
            float gap = Math.max( lastStyle.type.bottomGap, style.type.topGap );
            if ( gap > 0.0f ) {
                int gapStart = b.length();
                // The gap is a one-space line whose size is scaled by the gap factor through
                // RelativeSizeSpan.
                b.append( " \n" );
                b.setSpan( new RelativeSizeSpan( gap ), gapStart, gapStart + 2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            }
        }

        // Style the paragraph text
        int start = b.length();
        if ( style.type == ParagraphType.FAQ ) {
            // Questions are numbered from 1 using the count of earlier FAQs, so the third question
            // gets the prefix "Q3. ".
            b.append( "Q" ).append( Integer.toString( faqs.size() + 1 ) ).append( ". " );
        }
        b.append( res.getText( rId ) );
        int end = b.length();
        if ( style.type == ParagraphType.FAQ ) {
            FaqEntry faq = new FaqEntry( this );
            faqs.add( faq );
            // The link span covers the number and the question text but not the trailing newline.
            b.setSpan( faq.linkSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
        }
        style.type.applyStyle( b, start, end );
        b.append( "\n" );

        // Record where the answer goes, relative to the end of the question
        if ( style.type == ParagraphType.FAQ ) {
            FaqEntry faq = (FaqEntry)faqs.get( faqs.size() - 1 );
            // index is the offset from the end of the question to the point where the answer is
            // reinserted, here 1 for the newline just appended.
            faq.index = b.length() - end;
        }

        // For FAA, ensure that the answer is attached to the correct span
        if ( style.type == ParagraphType.FAA ) {
            FaqEntry faq = (FaqEntry)faqs.get( faqs.size() - 1 );
            // Consecutive answer paragraphs share one span: if the span already exists its start
            // is kept, and it is set again to end at this paragraph.
            int answerStart = b.getSpanStart( faq.answerSpan );
            if ( answerStart >= 0 ) {
                b.removeSpan( faq.answerSpan );
            }
            else {
                answerStart = start;
            }
            int answerEnd = b.length();
            b.setSpan( faq.answerSpan, answerStart, answerEnd, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            faq.answer = b.subSequence( answerStart, answerEnd );
            // The answer stays expanded for now; at render time refreshFaqs cuts it out.
            faq.expanded = true;
        }

        lastStyle = style;
    }

    private void renderMarkup( float textSize )
// Render the markup in the text as key images, etc.
    {
        // Rendering edits the text in place, so it must not run twice.
        if ( built ) {
            return;
        }

        // Convert markup in locally-cached text
        for ( MarkupIterator markup = new MarkupIterator( text ); markup.hasNext(); ) {
            MarkupToken token = markup.nextToken();
            switch ( token.delimiter ) {
                case '{':
                    // Substitute for replacement token where available
                    if ( replacements.containsKey( token.content ) ) {
                        // A {} token with no replacement is replaced by its own content, which
                        // strips the braces.
                        markup.replaceToken( (CharSequence)replacements.get( token.content ) );
                    }
                    else {
                        markup.replaceToken( token.content );
                    }
                    break;
                case '[':
                    // [=...] tokens stay as literal text when fractions are disabled; when
                    // enabled, the span covers the whole token, brackets included.
                    if ( token.content.startsWith( "=" ) ) {
                        // Fraction
                        if ( fractionsEnabled ) {
                            String fraction = token.content.substring( 1 );
                            text.setSpan(
                                new FractionSpan( fraction, textSize ),
                                token.start, token.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                        }
                    }
                    else {
                        // Keyboard key
                        if ( keyResolver != null ) {
                            // Key tokens stay as literal text when no resolver is set; otherwise
                            // the label is looked up and drawn as a bottom-aligned image.
                            Drawable keyImage = createKeyDrawable( token.content, textSize );
                            ImageSpan imageSpan = new ImageSpan( keyImage, ImageSpan.ALIGN_BOTTOM );
                            text.setSpan( imageSpan, token.start, token.end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
                        }
                    }
                    break;
                default:
                    break;
            }
        }

        // Tweak script so that it stays on-line
        applyScripts();

        // Collapse all FAQ answers
        refreshFaqs( null );

        // Released because they are needed only for this single render.
        replacements.clear();
        keyResolver = null;
        built = true;
    }

    private Drawable createKeyDrawable( String name, float textSize )
    {
        KeyState key = keyResolver.getStateByLabel( name );
        if ( key == null ) {
            // An unknown label stops rendering with an exception rather than showing an empty key.
            throw new IllegalArgumentException( "Invalid key name '" + name + "'" );
        }
        Bitmap keyBitmap = KeyboardTheme.DEFAULT.createLabelBitmap( key, (int)textSize );
        BitmapDrawable keyWrapper = new BitmapDrawable( keyBitmap );
        keyWrapper.setBounds( 0, 0, keyBitmap.getWidth(), keyBitmap.getHeight() );
        return keyWrapper;
    }

    private void applyScripts()
    {
        // Each standard script span is swapped for a ScriptShiftSpan subclass over the same range,
        // which also shrinks the text to 75%.
        SuperscriptSpan[] superscripts = text.getSpans( 0, text.length(), SuperscriptSpan.class );
        for ( SuperscriptSpan superScript: superscripts ) {
            int start = text.getSpanStart( superScript );
            int end = text.getSpanEnd( superScript );
            text.setSpan( new SuperscriptShiftSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            text.removeSpan( superScript );
        }

        SubscriptSpan[] subscripts = text.getSpans( 0, text.length(), SubscriptSpan.class );
        for ( SubscriptSpan subscript: subscripts ) {
            int start = text.getSpanStart( subscript );
            int end = text.getSpanEnd( subscript );
            text.setSpan( new SubscriptShiftSpan(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE );
            text.removeSpan( subscript );
        }
    }

    private void refreshFaqs( View view )
    {
        for ( Iterator i = faqs.iterator(); i.hasNext(); ) {
            // During rendering the view is null, so answers are cut out without updating any view.
            collapseFaq( (FaqEntry)i.next(), view );
        }
    }

    // Cut an expanded answer out of the text, keeping it for later re-insertion
    private void collapseFaq( FaqEntry faq, View view )
    {
        if ( !faq.expanded ) {
            return;
        }
        int aStart = text.getSpanStart( faq.answerSpan );
        int aEnd = text.getSpanEnd( faq.answerSpan );
        // The answer is copied again when it is cut, so it carries any spans added since it was
        // first recorded.
        faq.answer = text.subSequence( aStart, aEnd );
        text.delete( aStart, aEnd );
        faq.expanded = false;
        refreshView( view );
    }

    // Collapse all answers, then expand the given one if it was collapsed
    final void toggleFaq( FaqEntry faq, View view )
    {
        // Read before collapsing, because refreshFaqs also marks this entry collapsed; tapping an
        // open question therefore just closes it.
        boolean expand = !faq.expanded;
        refreshFaqs( view );
        if ( expand ) {
            int linkEnd = text.getSpanEnd( faq.linkSpan );
            // The answer goes back at the recorded offset after the question link, wherever
            // earlier collapses have moved the link.
            text.insert( linkEnd + faq.index, faq.answer );
            faq.expanded = true;
            refreshView( view );
        }
    }

    private void refreshView( View view )
    {
        // Only a TextView is refreshed; null or any other view leaves the display unchanged.
        if ( view instanceof TextView ) {
            ( (TextView)view ).setText( text );
        }
    }

    class FaqAnswerSpan extends RelativeSizeSpan
    {
        public FaqAnswerSpan()
        {
            super( 1.0f );
        }
    }
}
