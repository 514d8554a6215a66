/*
 * Provides a dialog with no system title bar, optionally fullscreen, whose layout must contain
 * title, back and cancel views. The constructor looks these views up, routes Back clicks to goBack
 * and routes Cancel clicks to cancel. Each time the dialog starts, onStart clears the stored
 * result and registers the dialog with WindowTracker. finishWithResult stores a code and a bundle
 * and then dismisses, so callers read getResultCode and getResultData after dismissal. A cancel
 * leaves the code at -1 and the data null. The hardware Back key also goes through goBack, so
 * overriding goBack changes both paths.
 */
package uk.co.mironia.calculator.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.WindowTracker;

/**
 * Base dialog with standard title, Cancel and Back buttons
 *
 */
public abstract class BaseDialog extends Dialog
{
    protected final TextView titleView;
    protected final View backButton;
    protected final View cancelButton;
    private int resultCode = -1;
    private Bundle resultData = null;

    public BaseDialog( Context context, int layoutId, boolean fullscreen )
    {
        super( context );
        // The no-title feature has to be requested before setContentView, so this call must come
        // first.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        if ( fullscreen ) {
            Window window = getWindow();
            window.setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN );
        }
        setContentView( layoutId );

        titleView = (TextView)findViewById( R.id.title );
        backButton = findViewById( R.id.back );
        backButton.setOnClickListener( new BackClickListener( this ) );
        // Back starts hidden; it is exposed through getBackButton so callers can show it.
        backButton.setVisibility( View.GONE );
        cancelButton = findViewById( R.id.cancel );
        cancelButton.setOnClickListener( new CancelClickListener( this ) );
    }

    @Override
    public void setTitle( CharSequence title )
    {
        titleView.setText( title );
    }

    @Override
    public void setTitle( int resId )
    {
        titleView.setText( resId );
    }

    public View getBackButton()
    {
        return backButton;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reset on every start so that a dialog shown again does not report its previous result.
        resultCode = -1;
        resultData = null;
        WindowTracker.pushDialog( this );
    }

    public void finishWithResult( int resultCode, Bundle resultData )
    {
        this.resultCode = resultCode;
        this.resultData = resultData;
        dismiss();
    }

    public int getResultCode()
    {
        return resultCode;
    }

    public Bundle getResultData()
    {
        return resultData;
    }

    public void onRestoreData( Bundle data )
    {
        // Nothing to restore by default
    }

    public void goBack()
    {
        cancel();
    }

    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        boolean handled;
        if ( keyCode == KeyEvent.KEYCODE_BACK ) {
            // Back is consumed here and never reaches the default Dialog handling.
            goBack();
            handled = true;
        }
        else {
            handled = super.onKeyDown( keyCode, event );
        }
        return handled;
    }
}
