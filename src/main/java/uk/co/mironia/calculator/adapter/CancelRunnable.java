/*
 * Cancels the host adapter's dialog when run, doing nothing while the host has none.
 */
package uk.co.mironia.calculator.adapter;

class CancelRunnable implements Runnable {
	final DialogListAdapter host;
	CancelRunnable(DialogListAdapter host) {
		this.host = host;
	}
	@Override
	public void run() {
		if (host.dialog != null) {
			host.dialog.cancel();
		}
	}
}
