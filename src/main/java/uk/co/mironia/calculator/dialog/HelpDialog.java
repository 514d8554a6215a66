/*
 * Shows one page of a RichTextList in a scrolling text view, with the page's title. The page index
 * is saved and restored in the instance-state bundle under one key. Each restore redraws the page
 * and scrolls back to the top, and Back finishes the dialog.
 */
package uk.co.mironia.calculator.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import uk.co.mironia.RealCalc.R;

public class HelpDialog
extends BaseDialog {
    private final RichTextList helpPages;
    private final TextView contents;
    private final ScrollView scroller;

    private int pageIndex;

    public HelpDialog(Context context, RichTextList helpPages, boolean fullscreen) {
        super(context, R.layout.help_dialog, fullscreen);
        this.helpPages = helpPages;

        backButton.setVisibility(View.VISIBLE);
        scroller = (ScrollView) findViewById(R.id.scroller);
        contents = (TextView) findViewById(R.id.contents);
    }

    @Override
    public void onRestoreData(Bundle savedInstanceState) {
        // A missing key falls back to page 0.
        pageIndex = savedInstanceState.getInt("HelpDialog.pageIndex", 0);

        helpPages.showContent(pageIndex, contents);
        setTitle(helpPages.getTitle(pageIndex));

        scroller.scrollTo(0, 0);
    }

    @Override
    public void goBack() {
        finishWithResult(80, null);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        bundle.putInt("HelpDialog.pageIndex", pageIndex);
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Base state is restored first, then the saved page is redrawn.
        super.onRestoreInstanceState(savedInstanceState);
        onRestoreData(savedInstanceState);
    }
}
