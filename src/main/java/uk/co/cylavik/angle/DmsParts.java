/*
 * Mutable holder for the sign and DMS fields Angle computes for display.
 */
package uk.co.cylavik.angle;

class DmsParts {

  final Angle owner;

  int sign;
  int degrees;
  int minutes;
  int seconds;
  int remainder;
  int divisor;
  int precision;

  DmsParts(Angle owner) {
    this.owner = owner;
  }

}
