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
	 * -1 means the count must be computed again on next use.
	 */
	private int cachedCount = -1;
	private int groupIndex = 0;

	public void setDialog(BaseDialog dialog) {
		this.dialog = dialog;
	}
	
	public void setGroupIndex(int groupIndex) {
		this.groupIndex = groupIndex;
	}
	
	public final int getGroupIndex() {
		return groupIndex;
	}

	/**
	 * Returns the number of items in this list. The items are counted only
	 * when no cached value is held.
	 * 
	 * @return number of items
	 */
	public final int getCachedCount() {
		if (cachedCount < 0) {
			cachedCount = computeCount();
		}
		return cachedCount;
	}

	//adapter interface
	public boolean isHeader() {
		return false;
	}
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Any data change drops the cached count, and a list dialog then updates its footer.
		cachedCount = -1;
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
	public void setContentVisible(boolean visible) {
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
	public boolean isCancellable() {
		return true;
	}

	// Pure virtual methods
	public abstract void initView();
	protected abstract int computeCount();
	public abstract CharSequence getLabel(int position);
	public abstract void onItemClick(int position);

	// Callbacks
	public void onShown() {
	}
}
