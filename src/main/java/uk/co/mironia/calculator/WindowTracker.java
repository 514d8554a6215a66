package uk.co.mironia.calculator;

import android.app.Activity;
import android.app.Dialog;

import java.lang.ref.WeakReference;
import java.util.Stack;

/**
 * Tracker to keep track of the most recently created Activity and Dialog in a single process.
 */
public class WindowTracker {

	/**
	 * Off by default. While disabled, the setters do nothing, but the getters still return
	 * whatever is held.
	 */
	private static boolean enabled = false;
	
	private static WeakReference<Activity> currentActivity = null;
	
	private static final Stack<WeakReference<Dialog>> dialogStack = new Stack<>();

	/**
	 * Turn the stack tracker on or off.  If turned off, the stacks will be cleared if they are currently
	 * in use.
	 */
	public static void setEnabled(boolean enable) {
		enabled = enable;
		if (!enabled) {
			currentActivity = null;
			dialogStack.clear();
		}
	}
	
	/**
	 * Set the current visible activity.
	 */
	public static void setCurrentActivity(Activity activity) {
		if (enabled) {
			if(activity == null) {
				currentActivity = null;
			} else {
				currentActivity = new WeakReference<>(activity);
			}
		}
	}
	
	/**
	 * Get the current visible activity.
	 */
	public static Activity getCurrentActivity() {
		// Returns null if nothing was set or the activity has been collected.
		return currentActivity != null ? currentActivity.get() : null;
	}

	/**
	 * Add a new dialog to the tracking stack.
	 */
	public static void pushDialog(Dialog dialog) {
		// getTopDialog is called only when enabled. It prunes dead entries and stops the same
		// dialog being pushed twice in a row.
		if (enabled && (dialog != getTopDialog())) {
			dialogStack.push(new WeakReference<>(dialog));
		}
	}

	/**
	 * Return the topmost dialog on the stack which is currently showing.  If such
	 * a dialog is found, any non-showing dialogs above it are removed from the stack.
	 */
	public static Dialog getTopDialog() {
		// Pops dialogs that are collected or no longer showing until a showing one is found.
		// Returns null if the stack empties.
		while(dialogStack.size() > 0) {
			WeakReference<Dialog> ref = dialogStack.peek();
			Dialog topDialog = ref.get();
			if (topDialog != null && topDialog.isShowing()) {
				return topDialog;
			} else {
				dialogStack.pop();
			}
		}
		return null;
	}
	
	/**
	 * Clear the current dialog stack.
	 */
	public static void clearDialogs() {
		dialogStack.clear();
	}
}
