package uk.co.mironia.calculator.dialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import uk.co.mironia.calculator.DebugLog;

class ParagraphStyle
{
    /**
     * The style code is the letter after the last underscore that is followed by
     * letter-then-digit. For example, "intro_x12" gives 'x'.
     */
    static final Pattern stylePattern = Pattern.compile( ".*_([a-z])([0-9][0-9a-z]*)" );

    ParagraphType type;
    boolean free;
    boolean plus;

    private ParagraphStyle() {}

    static ParagraphStyle parse( String name )
    {
        ParagraphStyle style = new ParagraphStyle();

        // If visible only to one version, set the flag and strip off the suffix
        if ( name.endsWith( "_free" ) ) {
            style.free = true;
            name = name.substring( 0, name.length() - 5 );
        }
        else if ( name.endsWith( "_plus" ) ) {
            style.plus = true;
            name = name.substring( 0, name.length() - 5 );
        }

        // Extract style
        Matcher m = stylePattern.matcher( name );
        if ( m.matches() ) {
            style.type = ParagraphType.fromCode( m.group( 1 ).charAt( 0 ) );
        }
        else {
            // If you see this, the name of a text resource does not match the pattern used to identify the style
            DebugLog.debug( "Unknown paragraph style for resource name: %s", name );
            // A name that does not match falls back to NORMAL instead of failing.
            style.type = ParagraphType.NORMAL;
        }

        return style;
    }
}
