/*
 * Stack styles, each carrying a depth, a limit and an extended flag, plus a helper that names the
 * registers for a style.
 */
package uk.co.cylavik.calc;

public enum RpnStyle {
	USUE(1, Integer.MAX_VALUE, false),
	USBE(0, Integer.MAX_VALUE, true),
	XYZT(4, 4, false),
	
	;
	
	private final int depth;
	private final int limit;
	private final boolean extended;
	
	private RpnStyle(int depth, int limit, boolean extended) {
		this.depth = depth;
		this.limit = limit;
		this.extended = extended;
	}
	
	public int getDepth() {
		return depth;
	}
	public int getLimit() {
		return limit;
	}
	public boolean isExtended() {
		return extended;
	}
	
	/**
	 * Index 0 is always "X". XYZT names indexes 0 to 3 as X, Y, Z, T; USUE names 0 to 2 only, so
	 * index 3 shows "4"; USBE shows index + 1 everywhere.
	 */
	public static String getRegisterLabel(int index, RpnStyle rpnStyle) {
		String result;
		switch (rpnStyle) {
		case USBE:
			result = Integer.toString(index + 1);
			break;

		case XYZT:
			if (index == 0) result = "X";
			else if (index == 1) result = "Y";
			else if (index == 2) result = "Z";
			else if (index == 3) result = "T";
			else result = Integer.toString(index + 1);
			break;
		
		case USUE:
		default:
			if (index == 0) result = "X";
			else if (index == 1) result = "Y";
			else if (index == 2) result = "Z";
			else result = Integer.toString(index + 1);
			break;
		}
		return result;
	}
}
