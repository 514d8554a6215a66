/*
 * Shows a titled rich-text body in a dialog with no system title bar, optionally fullscreen, sized
 * to its content, with a row of buttons built from string resource ids. The body is a RichText
 * with fractions enabled, key images resolved through the given map and optional replacements. It
 * is rendered into the contents view during construction. Each button's tag holds its string id,
 * and a click passes that id to the ResultListener as the result. With no listener set, any button
 * cancels the dialog. onStart registers the dialog with WindowTracker.
 */
package uk.co.mironia.calculator.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.WindowTracker;
import uk.co.cylavik.engine.KeyStateMap;

public class RichTextDialog extends Dialog implements View.OnClickListener
{
    protected final RichText body;
    protected TextView titleView;
    protected TextView contentsView;
    protected LinearLayout buttonBar;
    protected ResultListener listener = null;

    public RichTextDialog( Activity owner, boolean fullscreen, KeyStateMap keyResolver, boolean paid, int titleId, int bodyId, String[] replacements, int... buttons )
    {
        super( owner );
        setOwnerActivity( owner );
        // The no-title feature must be requested before setContentView.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        if ( fullscreen ) {
            Window window = getWindow();
            window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
        setContentView( R.layout.rich_text_dialog );

        Window window = getWindow();
        // Sizes the window to its content in both directions.
        window.setLayout( ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT );

        titleView = (TextView)findViewById( R.id.title );
        contentsView = (TextView)findViewById( R.id.contents );
        buttonBar = (LinearLayout)findViewById( R.id.buttons );

        titleView.setText( titleId );

        body = new RichText( owner.getResources(), bodyId, paid )
            .setKeyResolver( keyResolver )
            .enableFractions()
            .setReplacements( replacements );
        body.applyTo( contentsView );

        // Buttons are added in argument order, and each gets the same layout weight of 1.
        for ( int b: buttons ) {
            Button button = new Button( getContext() );
            button.setText( b );
            // The tag is the same resource id, which onClick reads back as the result.
            button.setTag( b );
            button.setOnClickListener( this );
            LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f );
            button.setLayoutParams( layout );
            buttonBar.addView( button );
        }
    }

    public RichTextDialog( Activity owner, boolean fullscreen, KeyStateMap keyResolver, boolean paid, int titleId, int bodyId, int... buttons )
    {
        // Same as the constructor above, without replacement strings.
        this( owner, fullscreen, keyResolver, paid, titleId, bodyId, null, buttons );
    }

    public void setListener( ResultListener listener )
    {
        this.listener = listener;
    }

    @Override
    public void onClick( View view )
    {
        if ( listener != null ) {
            // The tag was set as an int and is boxed, so the cast to Integer unboxes it to the
            // button's string id.
            listener.onResult( this, (Integer)view.getTag() );
        }
        else {
            cancel();
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        WindowTracker.pushDialog( this );
    }
}
