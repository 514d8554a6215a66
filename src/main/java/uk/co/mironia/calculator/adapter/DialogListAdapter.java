package uk.co.mironia.calculator.adapter;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.BaseAdapter;

import uk.co.mironia.calculator.dialog.BaseDialog;
import uk.co.mironia.calculator.dialog.ListDialog;

/**
 * Base for list adapters shown inside a BaseDialog. Every dialog-related call does nothing while
 * no dialog is set.
 */
public abstract class DialogListAdapter extends BaseAdapter {
	protected BaseDialog dialog;
	/**
	 * -1 means the content width must be measured again on next use.
	 */
	private int cachedContentWidth = -1;
	private int listWidth = 0;

	public void setDialog(BaseDialog dialog) {
		this.dialog = dialog;
	}
	
	public void setListWidth(int listWidth) {
		this.listWidth = listWidth;
	}
	
	public final int getListWidth() {
		return listWidth;
	}

	/**
	 * Returns the width of the widest row. The rows are measured only
	 * when no cached value is held.
	 * 
	 * @return content width
	 */
	public final int getContentWidth() {
		if (cachedContentWidth < 0) {
			cachedContentWidth = measureContentWidth();
		}
		return cachedContentWidth;
	}

	//adapter interface
	public boolean isStackFromBottom() {
		return false;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Any data change drops the cached content width, and a list dialog then updates its footer.
		cachedContentWidth = -1;
		if (dialog instanceof ListDialog) {
			((ListDialog) dialog).updateFooter();
		}
	}

	//commands
	public void dismiss() {
		cancelDialog();
	}

	protected void cancelDialog() {
		if (dialog != null) {
			dialog.cancel();
		}
	}

	protected void dismissDelayed(int delay) {
		if (dialog != null) {
			// Handler() binds to the calling thread's Looper, so this must be called on a thread
			// that has one, such as the UI thread.
			new Handler().postDelayed(new CancelRunnable(this), delay);
		}
	}

	//view methods
	public void setTitleText(CharSequence text) {
		if (dialog != null) {
			dialog.setTitle(text);
		}
	}
	public void setTitleRes(int resId) {
		if (dialog != null) {
			dialog.setTitle(resId);
		}
	}
	public void setBackVisible(boolean visible) {
		if (dialog != null) {
			// Shows or hides the dialog's back button.
			dialog.getBackButton().setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	// State
	public void loadState(Bundle state) {
	}
	public void saveState(Bundle state) {
	}
	public void restoreState(Bundle state) {
	}

	// ListAdapter customization points
	public CharSequence getFooterText() {
		return null;
	}
	public boolean isFooterEnabled() {
		return true;
	}

	// Pure virtual methods
	public abstract void initView();
	protected abstract int measureContentWidth();
	public abstract CharSequence getLabel(int position);
	public abstract void onItemClick(int position);

	// Callbacks
	public void onFooterClick() {
	}
}
