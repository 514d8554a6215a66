/*
 * Receives Settings change notifications as a bitmask of changed options.
 */
package uk.co.cylavik.calc.settings;

public interface SettingsListener {
    void onSettingsChanged(long changedFlags);
}
