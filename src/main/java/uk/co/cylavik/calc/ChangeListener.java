/*
 * Callback that receives the ORed change flags, once per direct change or finished batch.
 */
package uk.co.cylavik.calc;

public interface ChangeListener {
    void onChange(long flags);
}
