/*
 * Receives key presses one at a time; DisplayEntry implements it.
 */
package uk.co.cylavik.engine;

public interface KeyListener {
	public void onKey(Key key);
}
