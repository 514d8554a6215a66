package uk.co.cylavik.engine;

/**
 * Called only on a real change, with the new status.
 */
public interface KeyStatusListener {
	/**
	 * Status for a given key changed
	 */
	public void onStatusChanged(KeyStatus status);
}
