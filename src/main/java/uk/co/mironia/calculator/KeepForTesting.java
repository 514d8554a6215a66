/*
 * Marker annotation with no members; it declares no retention or target of its own.
 */
package uk.co.mironia.calculator;

public @interface KeepForTesting {}
