/*
 * Supplies the key grids for a scientific calculator keypad, picked by calculator type, radix and,
 * for the shifted keys, the requested rows and columns. A radix of 10 gets a plain grid. Any other
 * radix gets a grid built once, when the class loads, by passing a plain grid and a matching
 * second-key grid of the same shape to mergeKeyMaps. createKeyMap chooses the main keypad and
 * createAltKeyMap chooses the shifted keypad. Only the RPN shifted keypad is also passed through
 * applyLayoutOrder with the calculator's RPN style.
 */
package uk.co.mironia.calculator;

import uk.co.cylavik.engine.Key;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.Calculator;

/**
 * Defines the keyboard layouts with the scientific function keys.
 */
public class ScientificKeyLayout
  extends BaseKeyMap {

  /**
   * Main algebraic keypad of eight rows of five. Its shape matches wideAlgebraicSecondKeys, the
   * grid it is merged with for radixes other than 10.
   */
  private static final Key[][] wideAlgebraicKeys = new Key[][] {
        {Key.NONE,  Key.NONE,  Key.NONE, Key.NONE, Key.NONE},
        {Key.KP7,   Key.KP8,   Key.KP9,  Key.DEL,  Key.CLR},
        {Key.FACT,  Key.NCR,   Key.NPR,  Key.DEC,  Key.HEX},
        {Key.KP4,   Key.KP5,   Key.KP6,  Key.MUL,  Key.DIV},
        {Key.PI,    Key.E,     Key.DPC,  Key.OCT,  Key.BIN},
        {Key.KP1,   Key.KP2,   Key.KP3,  Key.ADD,  Key.SUB},
        {Key.CONV,  Key.CNST,  Key.NONE, Key.MOD,  Key.ANS},
        {Key.KP0,   Key.SGN,   Key.PNT,  Key.EXP,  Key.EQU}
  };

  /**
   * Six rows of six, chosen only for an alternate map with rows 3 and columns 6.
   * wideShiftSecondKeys shares this grid.
   */
  private static final Key[][] wideShiftKeys = new Key[][] {
        {Key.MENU,  Key.DRGC,  Key.TAB,  Key.RCL,  Key.STO, Key.MM},
        {Key.SHIFT, Key.DRG,   Key.FSE,  Key.MR,   Key.MS,  Key.MP},
        {Key.AHYP,  Key.ASIN,  Key.ACOS, Key.ATAN, Key.EX,  Key.TENX},
        {Key.HYP,   Key.SIN,   Key.COS,  Key.TAN,  Key.LN,  Key.LOG},
        {Key.DMS,   Key.ROOT,  Key.SQR,  Key.OVER, Key.CUBE,  Key.CBRT},
        {Key.FRN,   Key.POW,   Key.SQRT, Key.PC,   Key.OBKT,  Key.CBKT}
  };

  /**
   * Holds the same 36 keys as wideShiftKeys, regrouped into twelve rows of three; for example,
   * wide row 0 becomes rows 0 and 2 here, and wide row 2 is split across rows 4 and 6.
   */
  private static final Key[][] narrowShiftKeys = new Key[][] {
        {Key.MENU,  Key.DRGC,  Key.TAB},
        {Key.SHIFT, Key.DRG,   Key.FSE},
        {Key.RCL,   Key.STO,   Key.MM},
        {Key.MR,    Key.MS,    Key.MP},
        {Key.ASIN,  Key.ACOS,  Key.ATAN},
        {Key.SIN,   Key.COS,   Key.TAN},
        {Key.AHYP,  Key.EX,    Key.TENX},
        {Key.HYP,   Key.LN,    Key.LOG},
        {Key.DMS,   Key.ROOT,  Key.SQR},
        {Key.FRN,   Key.POW,   Key.SQRT},
        {Key.OVER,  Key.CUBE,  Key.CBRT},
        {Key.PC,    Key.OBKT,  Key.CBKT}
  };

  /**
   * RPN main keypad with the same eight by five shape as wideAlgebraicKeys, and identical to it in
   * rows 2 to 5; the other rows carry stack keys such as ENTER, UNDO and CLS.
   */
  private static final Key[][] wideRpnKeys = new Key[][] {
        {Key.CUBE,  Key.CBRT,  Key.UNDO,  Key.MOD,  Key.CLS},
        {Key.KP7,   Key.KP8,   Key.KP9,   Key.EXP,  Key.BSP},
        {Key.FACT,  Key.NCR,   Key.NPR,   Key.DEC,  Key.HEX},
        {Key.KP4,   Key.KP5,   Key.KP6,   Key.MUL,  Key.DIV},
        {Key.PI,    Key.E,     Key.DPC,   Key.OCT,  Key.BIN},
        {Key.KP1,   Key.KP2,   Key.KP3,   Key.ADD,  Key.SUB},
        {Key.CONV,  Key.CNST,  Key.NONE,  Key.ANS,  Key.NONE},
        {Key.KP0,   Key.SGN,   Key.PNT,   Key.ENTER,Key.SPAN}
  };

  /**
   * Differs from wideShiftKeys only in the last two columns of rows 4 and 5, where VSTK, LSTX,
   * DROP and SWAPXY replace CUBE, CBRT and the two bracket keys.
   */
  private static final Key[][] wideRpnShiftKeys = new Key[][] {
        {Key.MENU,  Key.DRGC,  Key.TAB,   Key.RCL,  Key.STO,  Key.MM},
        {Key.SHIFT, Key.DRG,   Key.FSE,   Key.MR,   Key.MS,   Key.MP},
        {Key.AHYP,  Key.ASIN,  Key.ACOS,  Key.ATAN, Key.EX,   Key.TENX},
        {Key.HYP,   Key.SIN,   Key.COS,   Key.TAN,  Key.LN,   Key.LOG},
        {Key.DMS,   Key.ROOT,  Key.SQR,   Key.OVER, Key.VSTK, Key.LSTX},
        {Key.FRN,   Key.POW,   Key.SQRT,  Key.PC,   Key.DROP, Key.SWAPXY}
  };

  /**
   * Twelve by three regrouping of wideRpnShiftKeys, which matches narrowShiftKeys except in rows
   * 10 and 11.
   */
  private static final Key[][] narrowRpnShiftKeys = new Key[][] {
        {Key.MENU,  Key.DRGC,  Key.TAB},
        {Key.SHIFT, Key.DRG,   Key.FSE},
        {Key.RCL,   Key.STO,   Key.MM},
        {Key.MR,    Key.MS,    Key.MP},
        {Key.ASIN,  Key.ACOS,  Key.ATAN},
        {Key.SIN,   Key.COS,   Key.TAN},
        {Key.AHYP,  Key.EX,    Key.TENX},
        {Key.HYP,   Key.LN,    Key.LOG},
        {Key.DMS,   Key.ROOT,  Key.SQR},
        {Key.FRN,   Key.POW,   Key.SQRT},
        {Key.OVER,  Key.VSTK,  Key.LSTX},
        {Key.PC,    Key.DROP,  Key.SWAPXY}
  };
  
  /**
   * Has the same eight by five shape as both wideAlgebraicKeys and wideRpnKeys, so both merged
   * main maps reuse it; only rows 2 and 4 hold keys.
   */
  private static final Key[][] wideAlgebraicSecondKeys = new Key[][] {
        {null, null, null,      null, null},
        {null, null, null,      null, null},
        {Key.ASL, Key.ASR, Key.LSR,      null, null},
        {null, null, null,      null, null},
        {Key.ROL, Key.ROR, Key.NONE,     null, null},
        {null, null, null,      null, null},
        {null, null, null,      null, null},
        {null, null, null,      null, null}

  };
  
  /**
   * Six rows of six, matching both wideShiftKeys and wideRpnShiftKeys, so it serves both merged
   * wide shift maps; keys sit only in rows 2 to 5.
   */
  private static final Key[][] wideShiftSecondKeys = new Key[][] {
        {null, null, null,      null, null, null},
        {null, null, null,      null, null, null},
        {Key.ROOT,Key.NONE,Key.NONE,Key.NAND, Key.NOR, Key.XNOR},
        {Key.KPD,Key.KPE,Key.KPF, Key.AND, Key.OR, Key.XOR},
        {Key.POW, Key.SQRT, Key.SQR, Key.NONE, null, null},
        {Key.KPA,Key.KPB, Key.KPC, Key.NOT,  null, null}
  };
  
  /**
   * Holds the same non-null entries as wideShiftSecondKeys, regrouped into twelve rows of three to
   * match narrowShiftKeys and narrowRpnShiftKeys.
   */
  private static final Key[][] narrowSecondKeys = new Key[][] {
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {null, null, null},
        {Key.ROOT,Key.NONE,Key.NONE},
        {Key.KPD, Key.KPE, Key.KPF},
        {Key.POW, Key.SQRT, Key.SQR},
        {Key.KPA, Key.KPB, Key.KPC},
        {Key.NAND,Key.NOR, Key.XNOR},
        {Key.AND, Key.OR, Key.XOR},
        {Key.NONE,null,null},
        {Key.NOT, null, null}
  };
  
  /** Layouts used when the radix is not 10: the base keys overlaid with the second keys. */
  private static final Key[][] wideAlgebraicMap =
                mergeKeyMaps(wideAlgebraicKeys, wideAlgebraicSecondKeys);

  /**
   * Each merged map is built once at class load and must stay below the fields it reads, because
   * static fields initialise in the order they are written.
   */
  private static final Key[][] wideRpnMap =
                mergeKeyMaps(wideRpnKeys, wideAlgebraicSecondKeys);

  private static final Key[][] wideShiftMap =
                mergeKeyMaps(wideShiftKeys, wideShiftSecondKeys);

  private static final Key[][] narrowShiftMap =
                mergeKeyMaps(narrowShiftKeys, narrowSecondKeys);

  private static final Key[][] wideRpnShiftMap =
                mergeKeyMaps(wideRpnShiftKeys, wideShiftSecondKeys);

  private static final Key[][] narrowRpnShiftMap =
                mergeKeyMaps(narrowRpnShiftKeys, narrowSecondKeys);

  @Override
  public Key[][] createKeyMap(int rows, int columns, Calculator calc) {
    // Radix 10 selects the plain layouts. Any other radix selects the merged maps.
    boolean isDecimal = (calc.getRadix() == 10);
    
    // Type is tested first and picks the pair of grids, then radix picks within the pair; for
    // example, an RPN calculator in radix 16 gets wideRpnMap and an algebraic one in radix 10 gets
    // wideAlgebraicKeys.
    if (calc.getCalcType() == CalcType.RPN) {
      return isDecimal ? wideRpnKeys : wideRpnMap;
    }
    else {
      return isDecimal ? wideAlgebraicKeys : wideAlgebraicMap;
    }
  }

  @Override
  public Key[][] createAltKeyMap(int rows, int columns, Calculator calc) {
    Key[][] layout;
    boolean isDecimal = (calc.getRadix() == 10);
    
    if (calc.getCalcType() == CalcType.RPN) {
      // Only a 3 by 6 request gets a six-column layout. Any other rows or columns falls back to
      // three columns.
      if ((rows == 3) && (columns == 6)) {
        layout = isDecimal ? wideRpnShiftKeys : wideRpnShiftMap;
      }
      else {
        layout = isDecimal ? narrowRpnShiftKeys : narrowRpnShiftMap;
      }
      // Every RPN layout, wide or narrow, decimal or merged, goes to applyLayoutOrder with the
      // calculator's RPN style before it is returned; the algebraic branch has no such step.
      applyLayoutOrder(layout, calc.getRpnStyle());
    }
    else {
      // Example: rows 3 and columns 6 in radix 2 give wideShiftMap, while rows 4 and columns 6
      // give narrowShiftMap, even though six columns were requested.
      if ((rows == 3) && (columns == 6)) {
        layout = isDecimal ? wideShiftKeys : wideShiftMap;
      }
      else {
        layout = isDecimal ? narrowShiftKeys : narrowShiftMap;
      }
    }
    
    // The static grid itself is returned rather than a copy, so calls that choose the same layout
    // get the same array.
    return layout;
  }
}
