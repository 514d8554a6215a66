/*
 * Extends the raw Comparable interface without adding any members.
 */
package uk.co.cylavik.angle;

public interface Orderable extends Comparable {

}
