/*
 * Declares an empty package-private class with no members.
 */
package uk.co.cylavik.angle;

class Marker {
}
