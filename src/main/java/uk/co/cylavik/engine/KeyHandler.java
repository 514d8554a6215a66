/*
 * Contract for something that takes a single Key press.
 */
package uk.co.cylavik.engine;

public interface KeyHandler {
    public void handleKey(Key key);
}
