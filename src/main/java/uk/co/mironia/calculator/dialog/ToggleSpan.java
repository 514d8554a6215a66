/*
 * Clickable span for one FAQ entry. A click asks the owning RichText to toggle that entry, passing
 * the clicked view.
 */
package uk.co.mironia.calculator.dialog;

import android.text.style.ClickableSpan;
import android.view.View;

class ToggleSpan
        extends ClickableSpan {
    final RichText owner;
    final FaqEntry entry;

    ToggleSpan(RichText owner, FaqEntry entry) {
        super();
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void onClick(View widget) {
        owner.toggleFaq(entry, widget);
    }
}
