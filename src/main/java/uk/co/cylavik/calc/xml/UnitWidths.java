package uk.co.cylavik.calc.xml;

/**
 * Column widths used to align the attributes of written units.
 */
class UnitWidths {

  final Conversions owner;

  /**
   * Each field starts at zero and grows to the longest text in its column. offsetWidth stays 0
   * when no unit has an offset.
   */
  int nameWidth = 0;
  int symbolWidth = 0;
  int ratioWidth = 0;
  int offsetWidth = 0;

  UnitWidths(Conversions conversions) {
    this.owner = conversions;
  }

}
