/*
 * Dialog that shows a DialogListAdapter's items in a list with an optional footer button. It hands
 * list clicks, footer clicks, Back and saved state to that adapter. With no adapter, clicks are
 * ignored and Back cancels the dialog.
 */
package uk.co.mironia.calculator.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;

import uk.co.mironia.RealCalc.R;
import uk.co.mironia.calculator.adapter.DialogListAdapter;
import uk.co.mironia.calculator.ui.DialogListView;

public class ListDialog
        extends BaseDialog
        implements AdapterView.OnItemClickListener {
    protected DialogListAdapter adapter;
    private final View.OnClickListener footerListener = new FooterClickListener(this);

    protected final DialogListView listView;
    protected final Button footerButton;

    public ListDialog(Context context, boolean fullscreen) {
        super(context, R.layout.list_dialog, fullscreen);

        listView = (DialogListView) findViewById(R.id.list);
        // The list shows this empty view in place of rows when the adapter has no items.
        listView.setEmptyView(findViewById(R.id.empty));
        listView.setOnItemClickListener(this);

        footerButton = (Button) findViewById(R.id.footer);
        footerButton.setOnClickListener(footerListener);
    }

    /**
     * updateFooter runs only with a non-null adapter because it reads from it, and a null adapter
     * clears the list. The adapter learns its dialog last.
     */
    public void setAdapter(DialogListAdapter adapter) {
        this.adapter = adapter;

        if (adapter != null) {
            updateFooter();
        }
        listView.setAdapter(adapter);
        if (adapter != null) {
            adapter.setDialog(this);
        }
    }

    public DialogListAdapter getAdapter() {
        return adapter;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so the adapter reinitialises and refreshes its rows each time the
        // dialog is shown.
        if (adapter != null) {
            adapter.initView();
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
        if (adapter != null) {
            // Relay to the adapter
            adapter.onItemClick(position);
        }
    }

    @Override
    public void onRestoreData(Bundle savedInstanceState) {
        if (adapter != null) {
            adapter.loadState(savedInstanceState);
        }
    }

    @Override
    public void goBack() {
        if (adapter != null) {
            adapter.dismiss();
        } else {
            cancel();
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = super.onSaveInstanceState();
        if (adapter != null) {
            adapter.saveState(bundle);
        }
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // The adapter restores before the base dialog does, the reverse of saving, where the base
        // bundle is built first.
        if (adapter != null) {
            adapter.restoreState(savedInstanceState);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Allow the listener (adapter) to update the footer display
     */
    public void updateFooter() {
        // Needs a non-null adapter. Null footer text hides the button with GONE so it takes no
        // space; otherwise the button's enabled state follows isFooterEnabled.
        CharSequence footerText = adapter.getFooterText();
        if (footerText != null) {
            footerButton.setVisibility(View.VISIBLE);
            footerButton.setText(footerText);
            footerButton.setEnabled(adapter.isFooterEnabled());
        } else {
            footerButton.setVisibility(View.GONE);
        }
    }
}
