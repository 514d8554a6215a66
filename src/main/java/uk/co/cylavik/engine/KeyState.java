/*
 * Holds the interface state for one key: a highlight flag and an enabled, disabled or hidden
 * status. Status changes are passed to at most one listener. That listener is held weakly and is
 * told only when the status actually changes.
 */
package uk.co.cylavik.engine;

import java.lang.ref.WeakReference;

public class KeyState {
	public final Key key;
	private boolean highlighted = false;
	private KeyStatus status = KeyStatus.ENABLED;
	/**
	 * Weak reference, so the listener can be garbage collected. After that, notifications stop
	 * without error.
	 */
	private WeakReference listener;
	
	/**
	 * Package-private constructor; KeyStateMap creates one instance per key.
	 */
	KeyState(Key key) {
		this.key = key;
	}
	
	public void setHighlighted(boolean highlighted) {
		this.highlighted = highlighted;
	}
	
	public boolean isHighlighted() {
		return highlighted;
	}

	public void setStatus(KeyStatus status) {
		// Setting the same status again sends no notification.
		if (status != this.status) {
			this.status = status;
			notifyListener();
		}
	}
	
	public KeyStatus getStatus() {
		return this.status;
	}

	@Override
	public String toString() {
		return key.name();
	}
	
	public void setListener(KeyStatusListener listener) {
		if (listener == null)
			this.listener = null;
		else
			this.listener = new WeakReference(listener);
	}
	
	private void notifyListener() {
		if (listener != null) {
			KeyStatusListener l = (KeyStatusListener)listener.get();
			if (l != null)
				l.onStatusChanged(status);
		}
	}
}
