/*
 * Pairs a string array of titles with a parallel array of content resources, and renders any entry
 * into a TextView on demand. The constructor reads both arrays and throws if their lengths differ.
 * showContent builds an entry's RichText on first use, with the shared resolver, edition flag and
 * replacements, then caches it so later calls reuse the rendered text.
 */
package uk.co.mironia.calculator.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.widget.TextView;

import uk.co.cylavik.engine.KeyStateMap;

/**
 * Rendered rich-text list, caching each rendered item
 *
 */
public class RichTextList
{
    private final Resources resources;
    private final String[] replacements;
    private final KeyStateMap keyResolver;
    private final boolean paid;
    private final String[] titles;
    private final int[] contentIds;
    private final RichText[] texts;

    public RichTextList( Context context, int titlesId, int textsId, KeyStateMap keyResolver, boolean paid, String[] replacements )
    {
        // Takes resources from the application context, so the given context itself is not kept.
        this.resources = context.getApplicationContext().getResources();
        this.keyResolver = keyResolver;
        this.paid = paid;
        this.replacements = replacements;
        titles = resources.getStringArray( titlesId );
        int len = titles.length;
        contentIds = new int[ len ];
        texts = new RichText[ len ];
        TypedArray arrayEntries = resources.obtainTypedArray( textsId );
        if ( arrayEntries.length() != len ) {
            throw new IllegalArgumentException( "Title array and contents array are different lengths" );
        }
        for ( int i = 0; i < len; i++ ) {
            // An entry that is not a resource becomes id 0.
            contentIds[ i ] = arrayEntries.getResourceId( i, 0 );
        }
        arrayEntries.recycle();
    }

    public int getCount()
    {
        return titles.length;
    }

    public String getTitle( int index )
    {
        return titles[ index ];
    }

    public void showContent( int index, TextView view )
    {
        // Each index is built once; a null slot means the entry has not been shown yet.
        RichText text = texts[ index ];
        if ( null == text ) {
            text = new RichText( resources, contentIds[ index ], paid )
                .setKeyResolver( keyResolver )
                .enableFractions()
                .setReplacements( replacements );
            texts[index] = text;
        }
        // On later calls, applyTo only sets the text, because the cached RichText has already
        // rendered its markup.
        text.applyTo( view );
    }
}
