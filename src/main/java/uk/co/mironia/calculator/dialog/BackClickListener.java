/*
 * Sends a click on the Back view to the owning dialog's goBack, so subclasses can change what Back
 * does.
 */
package uk.co.mironia.calculator.dialog;

import android.view.View;

class BackClickListener implements View.OnClickListener
{
    final BaseDialog owner;

    BackClickListener( BaseDialog owner )
    {
        this.owner = owner;
    }

    @Override
    public void onClick( View view )
    {
        owner.goBack();
    }
}
