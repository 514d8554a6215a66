/*
 * Cancels the owning dialog when its Cancel view is clicked, without going through goBack.
 */
package uk.co.mironia.calculator.dialog;

import android.view.View;

class CancelClickListener implements View.OnClickListener
{
    final BaseDialog owner;

    CancelClickListener( BaseDialog owner )
    {
        this.owner = owner;
    }

    @Override
    public void onClick( View view )
    {
        owner.cancel();
    }
}
