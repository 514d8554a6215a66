/*
 * Chooses which static key grids a calculator keypad shows, based on calculator type (RPN or
 * algebraic), number base and the function pad's shape. The class builds every grid once at class
 * load, including base-10 grids and variants merged with extra keys through mergeKeyMaps. The two
 * overrides then pick among these fields and return the chosen array itself, so callers share the
 * same instances.
 */
package uk.co.mironia.calculator;

import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.engine.Key;
import uk.co.cylavik.calc.CalcType;

import static uk.co.cylavik.engine.Key.*;

/**
 * Picks the main and function key grids from the calculator's type, its number base, and the
 * keypad's rows and columns.
 */
public class KeyLayouts extends BaseKeyMap {
    /**
     * Main keypads are 8 rows of 5 keys; the RPN grid has the same shape, with stack keys where
     * the algebraic grid has DEL, CLR and EQU.
     */
    private static final Key[][] algebraicKeysWide = new Key[][]{{NONE, NONE, NONE, NONE, NONE}, {KP7, KP8, KP9, DEL, CLR}, {FACT, NCR, NPR, DEC, HEX}, {KP4, KP5, KP6, MUL, DIV}, {PI, E, DPC, OCT, BIN}, {KP1, KP2, KP3, ADD, SUB}, {CONV, CNST, NONE, MOD, ANS}, {KP0, SGN, PNT, EXP, EQU}};
    /**
     * Function grids come in two shapes holding mostly the same keys: 6 rows of 6 here, and 12
     * rows of 3 below.
     */
    private static final Key[][] algebraicFunctionsWide = new Key[][]{{MENU, DRGC, TAB, RCL, STO, MM}, {SHIFT, DRG, FSE, MR, MS, MP}, {AHYP, ASIN, ACOS, ATAN, EX, TENX}, {HYP, SIN, COS, TAN, LN, LOG}, {ROOT, CBRT, CUBE, OVER, NONE, NONE}, {POW, SQRT, SQR, PC, OBKT, CBKT}};
    private static final Key[][] algebraicFunctionsNarrow = new Key[][]{{MENU, DRGC, TAB}, {SHIFT, DRG, FSE}, {RCL, STO, MM}, {MR, MS, MP}, {ASIN, ACOS, ATAN}, {SIN, COS, TAN}, {AHYP, EX, TENX}, {HYP, LN, LOG}, {ROOT, CBRT, CUBE}, {POW, SQRT, SQR}, {OVER, NONE, NONE}, {PC, OBKT, CBKT}};
    private static final Key[][] rpnKeysWide = new Key[][]{{NONE, NONE, UNDO, MOD, CLS}, {KP7, KP8, KP9, EXP, BSP}, {FACT, NCR, NPR, DEC, HEX}, {KP4, KP5, KP6, MUL, DIV}, {PI, E, DPC, OCT, BIN}, {KP1, KP2, KP3, ADD, SUB}, {CONV, CNST, NONE, ANS, NONE}, {KP0, SGN, PNT, ENTER, SPAN}};
    private static final Key[][] rpnFunctionsWide = new Key[][]{{MENU, DRGC, TAB, RCL, STO, MM}, {SHIFT, DRG, FSE, MR, MS, MP}, {AHYP, ASIN, ACOS, ATAN, EX, TENX}, {HYP, SIN, COS, TAN, LN, LOG}, {ROOT, CBRT, CUBE, OVER, VSTK, LSTX}, {POW, SQRT, SQR, PC, DROP, SWAPXY}};
    private static final Key[][] rpnFunctionsNarrow = new Key[][]{{MENU, DRGC, TAB}, {SHIFT, DRG, FSE}, {RCL, STO, MM}, {MR, MS, MP}, {ASIN, ACOS, ATAN}, {SIN, COS, TAN}, {AHYP, EX, TENX}, {HYP, LN, LOG}, {ROOT, CBRT, CUBE}, {POW, SQRT, SQR}, {OVER, VSTK, LSTX}, {PC, DROP, SWAPXY}};
    /**
     * Each extras grid has the same row and column count as the grids it is merged with. This 8x5
     * grid serves both the algebraic and the RPN main keypads.
     */
    private static final Key[][] algebraicKeyExtras = new Key[][]{{null, null, null, null, null}, {null, null, null, null, null}, {ASL, ASR, LSR, null, null}, {null, null, null, null, null}, {ROL, ROR, NONE, null, null}, {null, null, null, null, null}, {null, null, null, null, null}, {null, null, null, null, null}};
    private static final Key[][] wideFunctionExtras = new Key[][]{{null, null, null, null, null, null}, {null, null, null, null, null, null}, {ROOT, CBRT, CUBE, NAND, NOR, XNOR}, {KPD, KPE, KPF, AND, OR, XOR}, {POW, SQRT, SQR, NONE, null, null}, {KPA, KPB, KPC, NOT, null, null}};
    private static final Key[][] narrowFunctionExtras = new Key[][]{{null, null, null}, {null, null, null}, {null, null, null}, {null, null, null}, {ROOT, CBRT, CUBE}, {KPD, KPE, KPF}, {POW, SQRT, SQR}, {KPA, KPB, KPC}, {NAND, NOR, XNOR}, {AND, OR, XOR}, {NONE, null, null}, {NOT, null, null}};
    /**
     * These merged fields must stay declared after the grids they read, because static fields
     * initialize in textual order.
     */
    private static final Key[][] algebraicKeys = mergeKeyMaps(algebraicKeysWide, algebraicKeyExtras);
    private static final Key[][] rpnKeys = mergeKeyMaps(rpnKeysWide, algebraicKeyExtras);
    private static final Key[][] algebraicWideFunctions = mergeKeyMaps(algebraicFunctionsWide, wideFunctionExtras);
    private static final Key[][] algebraicNarrowFunctions = mergeKeyMaps(algebraicFunctionsNarrow, narrowFunctionExtras);
    private static final Key[][] rpnWideFunctions = mergeKeyMaps(rpnFunctionsWide, wideFunctionExtras);
    private static final Key[][] rpnNarrowFunctions = mergeKeyMaps(rpnFunctionsNarrow, narrowFunctionExtras);

    /**
     * The rows and columns arguments are not used here; only the radix and calculator type decide
     * the result.
     */
    @Override
    public Key[][] createKeyMap(int rows, int columns, Calculator calc) {
        // Outside base 10 the layouts with the extra (hex/bitwise) keys merged in are used
        boolean isDecimal = calc.getRadix() == 10;
        if (calc.getCalcType() == CalcType.RPN) {
            return isDecimal ? rpnKeysWide : rpnKeys;
        }
        return isDecimal ? algebraicKeysWide : algebraicKeys;
    }

    /**
     * Example: an RPN calculator in base 16 with rows 3 and columns 6 gets rpnWideFunctions; the
     * same calculator with rows 6 and columns 3 gets rpnNarrowFunctions.
     */
    @Override
    public Key[][] createAltKeyMap(int rows, int columns, Calculator calc) {
        boolean isDecimal = calc.getRadix() == 10;
        if (calc.getCalcType() == CalcType.RPN) {
            Key[][] keys;
            // Only 3 rows with 6 columns gets the 6-column function grid; every other
            // combination gets the 12x3 grid.
            if (rows == 3 && columns == 6) {
                keys = isDecimal ? rpnFunctionsWide : rpnWideFunctions;
            } else {
                keys = isDecimal ? rpnFunctionsNarrow : rpnNarrowFunctions;
            }
            // Only the RPN branch passes its chosen grid to applyLayoutOrder with the calculator's
            // RPN style, and it does so on the shared static array before returning it.
            applyLayoutOrder(keys, calc.getRpnStyle());
            return keys;
        } else if (rows == 3 && columns == 6) {
            return isDecimal ? algebraicFunctionsWide : algebraicWideFunctions;
        } else {
            return isDecimal ? algebraicFunctionsNarrow : algebraicNarrowFunctions;
        }
    }
}
