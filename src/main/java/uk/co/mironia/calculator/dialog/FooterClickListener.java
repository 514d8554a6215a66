package uk.co.mironia.calculator.dialog;

import android.view.View;

class FooterClickListener
        implements View.OnClickListener {
    final ListDialog owner;

    FooterClickListener(ListDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * Forwarded to the adapter's onFooterClick. Ignored when there is no adapter.
     */
    @Override
    public void onClick(View v) {
        if (owner.adapter != null) {
            owner.adapter.onFooterClick();
        }
    }
}
