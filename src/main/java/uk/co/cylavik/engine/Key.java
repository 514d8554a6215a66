/*
 * Enum of every calculator key. Each key carries a category, a precedence, a display character and
 * a digit value. All constructors chain into the four-argument one, which fills the fields. Keys
 * that set no value get precedence 0, a space character and digit -1. fromName turns a stored or
 * label name back into a key without throwing.
 */
package uk.co.cylavik.engine;

public enum Key implements StackMarker {
	/**
	 * Digit keys carry their numeric value. DisplayEntry accepts a digit key only when that value
	 * is below the current radix.
	 */
	KP0(KeyCategory.ENTRY, '0', 0), KP1(KeyCategory.ENTRY, '1', 1), KP2(KeyCategory.ENTRY, '2', 2), KP3(KeyCategory.ENTRY, '3', 3),
	KP4(KeyCategory.ENTRY, '4', 4), KP5(KeyCategory.ENTRY, '5', 5), KP6(KeyCategory.ENTRY, '6', 6), KP7(KeyCategory.ENTRY, '7', 7),
	KP8(KeyCategory.ENTRY, '8', 8), KP9(KeyCategory.ENTRY, '9', 9),
	
	/**
	 * Hex digit keys carry values 10 to 15. For example, KPA is 10, so it is accepted only when
	 * the radix is above 10.
	 */
	KPA(KeyCategory.ENTRY, 'A', 10), KPB(KeyCategory.ENTRY, 'B', 11), KPC(KeyCategory.ENTRY, 'C', 12), KPD(KeyCategory.ENTRY, 'D', 13), KPE(KeyCategory.ENTRY, 'E', 14), KPF(KeyCategory.ENTRY, 'F', 15),
	
	/**
	 * These keys have a character but no digit, so entry code must test for them by identity, not
	 * by digit. SGN uses '-', the same character the entry buffer uses for the sign.
	 */
	PNT(KeyCategory.ENTRY, '.'), EXP(KeyCategory.ENTRY, 'X'), SGN(KeyCategory.OTHER, '-'), DMS(KeyCategory.OTHER, 'S'),
	FRN(KeyCategory.OTHER, '/'),

	DEL(KeyCategory.OTHER), CLR(KeyCategory.OTHER), EQU(KeyCategory.OTHER), ANS(KeyCategory.OTHER),
	/**
	 * Brackets get precedence 1, above the default 0.
	 */
	OBKT(KeyCategory.OTHER, 1), CBKT(KeyCategory.OTHER, 1), PC(KeyCategory.OTHER),
	CONV(KeyCategory.OTHER), CNST(KeyCategory.OTHER), ENTER(KeyCategory.OTHER),
	// Stack-related keys
	SWAPXY(KeyCategory.OTHER), SWAP12(KeyCategory.OTHER), DROP(KeyCategory.OTHER), ROLL(KeyCategory.OTHER), LSTX(KeyCategory.OTHER), UNDO(KeyCategory.OTHER), VSTK(KeyCategory.OTHER),

	BSP(KeyCategory.OTHER), CLS(KeyCategory.OTHER),

	// Mode keys
	SHIFT(KeyCategory.MODE), MODE(KeyCategory.MODE), MENU(KeyCategory.MODE),
	HYP(KeyCategory.MODE), AHYP(KeyCategory.MODE), DRG(KeyCategory.MODE), DRGC(KeyCategory.MODE), FSE(KeyCategory.MODE), TAB(KeyCategory.MODE), HEX(KeyCategory.MODE),
	DEC(KeyCategory.MODE), OCT(KeyCategory.MODE), BIN(KeyCategory.MODE), REAL(KeyCategory.MODE), CPLX(KeyCategory.MODE), INT8(KeyCategory.MODE),
	INT16(KeyCategory.MODE), INT32(KeyCategory.MODE), INT64(KeyCategory.MODE), UINT8(KeyCategory.MODE), UINT16(KeyCategory.MODE), UINT32(KeyCategory.MODE), UINT64(KeyCategory.MODE),

	// Constants and unary operations
	PI(KeyCategory.CONSTANT), E(KeyCategory.CONSTANT),
	OVER(KeyCategory.UNARY_OP_POST), SQR(KeyCategory.UNARY_OP_POST), CUBE(KeyCategory.UNARY_OP_POST), FACT(KeyCategory.UNARY_OP_POST),

	SQRT(KeyCategory.UNARY_OP_PRE), CBRT(KeyCategory.UNARY_OP_PRE), LN(KeyCategory.UNARY_OP_PRE), LOG(KeyCategory.UNARY_OP_PRE), EX(KeyCategory.UNARY_OP_PRE),
	TENX(KeyCategory.UNARY_OP_PRE), SIN(KeyCategory.UNARY_OP_PRE), COS(KeyCategory.UNARY_OP_PRE),
	TAN(KeyCategory.UNARY_OP_PRE), ASIN(KeyCategory.UNARY_OP_PRE), ACOS(KeyCategory.UNARY_OP_PRE), ATAN(KeyCategory.UNARY_OP_PRE),
	NOT(KeyCategory.UNARY_OP_PRE), ROL(KeyCategory.UNARY_OP_PRE), ROR(KeyCategory.UNARY_OP_PRE),

	// Binary operations
	ADD(KeyCategory.BINARY_OP, 3), SUB(KeyCategory.BINARY_OP, 3),
	MUL(KeyCategory.BINARY_OP, 4), DIV(KeyCategory.BINARY_OP, 4), MOD(KeyCategory.BINARY_OP, 4),
	POW(KeyCategory.BINARY_OP, 5), ROOT(KeyCategory.BINARY_OP, 5),
	DPC(KeyCategory.BINARY_OP, 4), NCR(KeyCategory.BINARY_OP, 5), NPR(KeyCategory.BINARY_OP, 5),
	AND(KeyCategory.BINARY_OP, 4), NAND(KeyCategory.BINARY_OP, 4),
	OR(KeyCategory.BINARY_OP, 3), NOR(KeyCategory.BINARY_OP, 3),
	XOR(KeyCategory.BINARY_OP, 3), XNOR(KeyCategory.BINARY_OP, 3),
	ASL(KeyCategory.BINARY_OP, 1), ASR(KeyCategory.BINARY_OP, 1), LSR(KeyCategory.BINARY_OP, 1),
	// Memory operations
	MP(KeyCategory.MEMORY), MM(KeyCategory.MEMORY), MS(KeyCategory.MEMORY), MR(KeyCategory.MEMORY), STO(KeyCategory.MEMORY), RCL(KeyCategory.MEMORY),
	// Special keys
	TICK(KeyCategory.OTHER), CROSS(KeyCategory.OTHER), KB_HELP(KeyCategory.OTHER), KB_ENTER(KeyCategory.OTHER), 
	KB_BSP(KeyCategory.OTHER), KB_SPACEBAR(KeyCategory.OTHER), SPAN(KeyCategory.OTHER), NONE(KeyCategory.OTHER);
	
	/**
	 * Display character for the key, or a space for keys built without one.
	 */
	public final char character;
	public final int precedence;
	/**
	 * Numeric digit value. It is -1 for every non-digit key, so a `digit >= 0` test picks out
	 * digit keys.
	 */
	public final int digit;
	public final KeyCategory category;

	Key(KeyCategory category) {
		// Defaults are precedence 0, a space character and digit -1.
		this(category, 0, ' ', -1);
	}
	
	Key(KeyCategory category, int precedence) {
		this(category, precedence, ' ', -1);
	}
	
	Key(KeyCategory category, char keychar) {
		this(category, 0, keychar, -1);
	}
	
	Key(KeyCategory category, char keychar, int digit) {
		this(category, 0, keychar, digit);
	}
	
	/**
	 * The only constructor that assigns fields. The others pass default values into it.
	 */
	Key(KeyCategory category, int precedence, char keychar, int digit) {
		this.category = category;
		this.precedence = precedence;
		this.character = keychar;
		this.digit = digit;
	}

	/**
	 * Returns null for a name that is null or matches no constant, instead of throwing. valueOf
	 * matches the exact, case-sensitive constant name, so "ADD" works but "add" gives null.
	 */
	public static Key fromName(String name) {
		Key result = null;
		try {
			result = valueOf(name);
		} catch (IllegalArgumentException ex) {
		} catch (NullPointerException ex) {
		}
		return result;
	}
}
