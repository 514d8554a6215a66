package uk.co.cylavik.calc.xml;

/**
 * Column widths used to align the attributes of written constants.
 */
class ConstantWidths {

  final Constants owner;

  /**
   * Each field starts at zero and grows to the longest text in its column.
   */
  int nameWidth = 0;
  int symbolWidth = 0;
  int unitsWidth = 0;
  int valueWidth = 0;

  ConstantWidths(Constants constants) {
    this.owner = constants;
  }

}
