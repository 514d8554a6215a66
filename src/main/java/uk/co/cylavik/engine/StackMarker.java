/*
 * Declares an empty public interface that imposes no methods on implementers.
 */
package uk.co.cylavik.engine;

public interface StackMarker
{
}
