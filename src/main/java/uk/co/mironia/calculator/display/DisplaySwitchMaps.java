/*
 * Declares an empty package-private class that has no fields or methods.
 */
package uk.co.mironia.calculator.display;

class DisplaySwitchMaps {
}
