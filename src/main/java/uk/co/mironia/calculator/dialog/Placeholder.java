/*
 * Declares an empty package-private class with no fields or methods.
 */
package uk.co.mironia.calculator.dialog;

class Placeholder {
}
