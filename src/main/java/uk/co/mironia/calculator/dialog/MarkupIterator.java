/*
 * Walks a SpannableStringBuilder and yields each {...} or [...] token as a MarkupToken holding its
 * bounds and inner text. The caller can delete or replace the most recently returned token in
 * place. hasNext does the scanning and caches one pending token. nextToken hands that token over
 * and remembers it as lastToken, which remove and replaceToken need and then clear. After an edit,
 * the scan resumes just past the new text, so replacement text is never scanned again.
 */
package uk.co.mironia.calculator.dialog;

import android.text.SpannableStringBuilder;

import java.util.Iterator;
import java.util.NoSuchElementException;

class MarkupIterator implements Iterator
{
    private final SpannableStringBuilder text;
    int position;
    MarkupToken pendingToken;
    MarkupToken lastToken;

    public MarkupIterator( SpannableStringBuilder text )
    {
        this.text = text;
    }

    @Override
    public boolean hasNext()
    {
        if ( pendingToken == null ) {
            // Leaves position on the opening delimiter, or at the end of the text if no opener is
            // found.
            int braceType = findDelimiter( "{[" );
            if ( braceType < 0 ) {
                return false;
            }
            MarkupToken t = new MarkupToken();
            t.start = position;
            t.delimiter = "{[".charAt( braceType );
            position++;
            // The closer must be the same kind as the opener; for "{a]" the search finds index 1
            // against 0 and iteration ends.
            if ( findDelimiter( "}]" ) != braceType ) {
                // Unclosed or mismatched token - stop
                return false;
            }
            // end is exclusive, one past the closer: "[x]" at offset 5 gives start 5, end 8 and
            // content "x".
            t.end = ++position;
            t.content = text.subSequence( t.start + 1, t.end - 1 ).toString();
            pendingToken = t;
        }
        return true;
    }

    @Override
    public Object next()
    {
        return nextToken();
    }

    public MarkupToken nextToken()
    {
        if ( !hasNext() ) {
            throw new NoSuchElementException();
        }
        lastToken = pendingToken;
        pendingToken = null;
        return lastToken;
    }

    @Override
    public void remove()
    {
        if ( lastToken == null ) {
            throw new IllegalStateException();
        }
        text.delete( lastToken.start, lastToken.end );
        position = lastToken.start;
        lastToken = null;
    }

    public void replaceToken( CharSequence replacement )
    {
        if ( lastToken == null ) {
            throw new IllegalStateException();
        }
        text.replace( lastToken.start, lastToken.end, replacement );
        // Position moves past the inserted text so its characters are not treated as markup.
        position = lastToken.start + replacement.length();
        lastToken = null;
    }

    private int findDelimiter( String delimiters )
    {
        for ( int len = text.length(); position < len; position++ ) {
            int i = delimiters.indexOf( text.charAt( position ) );
            if ( i >= 0) {
                return i;
            }
        }
        return -1;
    }
}
