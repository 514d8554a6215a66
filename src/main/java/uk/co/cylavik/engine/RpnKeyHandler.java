package uk.co.cylavik.engine;

import uk.co.mironia.calculator.DebugLog;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.calc.CalcType;
import uk.co.cylavik.calc.RpnStyle;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumberFormatter;
import uk.co.cylavik.calc.settings.SettingsStore;

/**
 * Reverse-polish key handler class
 */
public final class RpnKeyHandler extends CalculatorEngine {

	/**
	 * Create a reverse-polish calculator
	 */
	public RpnKeyHandler(CalcEngine device) {
		// Field initialisers run after super() returns, so every listener passed to initKeyActions
		// already exists.
		super(device, CalcType.RPN);
		initKeyActions();
		int depth = preferences.getRpnStyle().getDepth();
		int limit = preferences.getRpnStyle().getLimit();
		// Main and undo stacks are sized alike from the RPN style, and setStackLimits keeps them
		// alike.
		stack = new ValueStack(this, depth, limit);
		undoStack = new ValueStack(this, depth, limit);
		undoEntry = new DisplayEntry(preferences);
		// Must come after the stacks are built, because reset() clears the stack.
		reset();
	}

	/** Initialize key actions */
	private void initKeyActions() {
		registerGroup(KeyCategory.ENTRY, enterAction);
		registerGroup(KeyCategory.UNARY_OP_PRE, functionAction);
		registerGroup(KeyCategory.UNARY_OP_POST, functionAction);
		registerGroup(KeyCategory.BINARY_OP, binaryOpAction);

		// DEL and BSP share one listener, and so do SWAPXY and SWAP12.
		registerHandler(Key.SGN, signAction);
		registerHandler(Key.DEL, deleteAction);
		registerHandler(Key.BSP, deleteAction);
		registerHandler(Key.ENTER, enterStackAction);
		registerHandler(Key.PC, pcAction);
		registerHandler(Key.SWAPXY, swapAction);
		registerHandler(Key.SWAP12, swapAction);
		registerHandler(Key.DROP, dropAction);
		registerHandler(Key.ROLL, rollAction);
		registerHandler(Key.LSTX, lastXAction);
		registerHandler(Key.UNDO, undoAction);
		registerHandler(Key.VSTK, vstkAction);
	}

	/** For processing entry keys */
	private final KeyListener enterAction = new RpnEntryKeyAction(this);

	/** For processing the sign change key */
	private final KeyListener signAction = new RpnSignKeyAction(this);

	/** For processing the delete keys */
	private final KeyListener deleteAction = new RpnDeleteKeyAction(this);

	/** For processing unary operations */
	final KeyListener functionAction = new UnaryKeyAction(this);

	/** For processing binary operations */
	private final KeyListener binaryOpAction = new BinaryOpAction(this);

	/** For processing the PC key */
	private final KeyListener pcAction = new RpnPercentAction(this);

	/** For processing the enter key */
	private KeyListener enterStackAction = new EnterAction(this);

	/** For processing the swap keys */
	private KeyListener swapAction = new SwapOperandsAction(this);

	/** For processing the drop key */
	private KeyListener dropAction = new DropKeyAction(this);

	/** For processing the roll key */
	private KeyListener rollAction = new RollKeyAction(this);

	/** For processing the last X key */
	private KeyListener lastXAction = new LastXKeyAction(this);

	/** For processing the undo key */
	private KeyListener undoAction = new UndoKeyAction(this);

	/** For processing the view stack key */
	private KeyListener vstkAction = new ViewStackKeyAction(this);

	/** Update state */
	@Override
	protected void updateState() {
		modifiers.stackDepth = stack.size();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see uk.co.cylavik.engine.CalculatorEngine#pressKey(uk.co.cylavik.engine.Key)
	 */
	@Override
	public void pressKey(Key key) {
		DebugLog.debug("Key: %s", key);
		if (observer != null) {
			// Both stack-limit warnings are cleared before each key is handled.
			observer.setAwaiting(false, false);
		}
		// Undo is marked only when no entry is being edited, so the keys typed within one entry
		// mark a single undo point.
		if (!entryBuffer.isActive()) {
			markUndo();
		}
		super.pressKey(key);
	}

	/** Clear state */
	@Override
	public void reset() {
		// Entry and stack are cleared, and the push flag dropped, before the base state is
		// cleared.
		entryBuffer.clear();
		stack.reset();
		stack.setPushed(false);
		super.reset();
	}

	/**
	 * Display a computed result and push it onto the stack
	 */
	@Override
	public void showValue(CalcValue cv) {
		// Ignored while an entry is active if committing it leaves an error on top.
		if (!entryBuffer.isActive() || commitEntry()) {
			if (isBasicMode()) {
				// Flags the top so pushPendingEntry duplicates it before the result is entered.
				stack.setPushed(true);
			}
			pushPendingEntry();
			enterValue(cv, false);
		}
	}

	/**
	 * Display an answer, as {@link #showValue(CalcValue)}
	 */
	@Override
	public void showAnswer(CalcValue cv) {
		showValue(cv);
	}

	/**
	 * @return the value on top of the stack
	 */
	@Override
	public CalcValue getTopValue() {
		return getStackEntry(0);
	}

	/**
	 * @return the number of stack entries
	 */
	public int getStackSize() {
		return stack.size();
	}

	/**
	 * Get the nth register entry
	 */
	public CalcValue getStackEntry(int n) {
		// Levels out of range, including negative n, give SpecialValue.EMPTY instead of throwing.
		return n >= 0 && n < stack.size() ? arithmetic.coerce(stack.getItem(n))
				: SpecialValue.EMPTY;
	}

	/**
	 * Get the nth register entry, substituting any entry into level 0
	 */
	public CalcValue getDisplayEntry(int n) {
		// Outside basic mode an active entry stands in for level 0, so its evaluated value is
		// returned in place of the stored item.
		if (n == 0 && entryBuffer.isActive() && !isBasicMode()) {
			return getResult();
		}
		return getStackEntry(n);
	}

	/**
	 * Get the formatter for the nth level, the entry itself for level 0 while editing
	 */
	public NumberFormatter getFormatterForLevel(int n, NumberFormat format) {
		// The entry buffer itself formats level 0 while it is being edited outside basic mode.
		if (n == 0 && entryBuffer.isActive() && !isBasicMode()) {
			return entryBuffer;
		}
		return getStackEntry(n);
	}

	/**
	 * @return a text listing of the stack, top level last
	 */
	public CharSequence getStackText() {
		StringBuilder text = new StringBuilder();
		// Listed from the deepest level down to 0, so level 0 is the last line; an empty stack
		// gives empty text.
		for (int i = getStackSize() - 1; i >= 0; --i) {
			text.append(RpnStyle.getRegisterLabel(i, preferences.getRpnStyle()));
			text.append(": ");
			text.append(getDisplayEntry(i).toDecimalString());
			text.append("\n");
		}
		return text;
	}

	/**
	 * @return true if a committed entry is pushed rather than replacing level 0
	 */
	@Override
	protected boolean isBasicMode() {
		return preferences.getRpnStyle().isExtended();
	}

	/**
	 * Commit any pending entry to the stack
	 * 
	 * @return false if the top value is an error
	 */
	@Override
	protected boolean commitEntry() {
		// Discard an empty entry
		if (entryBuffer.isEmpty()) {
			entryBuffer.clear();
		}
		// Checked again after an empty entry has been discarded.
		if (entryBuffer.isActive()) {
			// If editing an entry, restore entry contents on undo
			if (preferences.isRestoreEntryOnUndo()) {
				markUndo();
			}
			CalcValue val = entryBuffer.evaluate(arithmetic);
			// Basic mode pushes the entry as a new level; otherwise it overwrites level 0, the
			// level the entry stood in for.
			if (isBasicMode()) {
				stack.push(val);
			} else {
				stack.setItem(0, val);
			}
			entryBuffer.clear();
			updateLabels();
			// Lets the next shown value duplicate this top through pushPendingEntry.
			stack.setPushed(true);
			logEvent("Entry:");
			// Callers act only on true, meaning the top value is not an error.
			return val.isError() ? false : true;
		} else {
			// With no entry, nothing is committed and only the top value is tested.
			return getTopValue().isError() ? false : true;
		}
	}

	/**
	 * Replaces the top of the stack with the given value
	 */
	@Override
	protected void updateTop(CalcValue cv) {
		// An empty stack gains one level instead of calling setItem(0) on nothing.
		if (stack.size() == 0) {
			stack.append(cv);
		} else {
			stack.setItem(0, cv);
		}
		stack.setPushed(true);
	}

	/**
	 * Update the entry, register and label display
	 */
	@Override
	protected void updateLabels() {
		if (observer != null) {
			int j = 0;
			int i = 0;
			// While editing, row 0 shows the entry and the registers start at row 1; outside basic
			// mode stack level 0 is skipped as well. For example, with an active entry outside
			// basic mode, rows 1 to 3 show levels 1 to 3.
			if (entryBuffer.isActive()) {
				observer.setEntry(entryBuffer, preferences);
				i = 1;
				if (!isBasicMode()) {
					j = 1;
				}
			}
			// Exactly four rows are filled; rows deeper than the stack are cleared.
			for (; i < 4; ++i) {
				if (stack.size() > j) {
					observer.showResult(getStackEntry(j), i, preferences);
				} else {
					observer.clearLine(i);
				}
				++j;
			}
			// Any other style leaves the labels unchanged.
			switch (preferences.getRpnStyle()) {
			case XYZT:
				observer.setLabels("X:", "Y:", "Z:", "T:");
				break;
			case USUE:
				observer.setLabels("X:", "Y:", "Z:", "4:");
				break;
			case USBE:
				if (entryBuffer.isActive()) {
					// In USBE the entry row gets a marker instead of a level number.
					observer.setLabels("\u21e8", "1:", "2:", "3:");
				} else {
					observer.setLabels("1:", "2:", "3:", "4:");
				}
				break;
			}
			observer.setOperator(null);
		}
	}

	/**
	 * Propagate state changes
	 */
	@Override
	public void onChange(long flags) {
		super.onChange(flags);
		// Only the 2L bit is acted on, and only in RPN mode.
		if (preferences.getCalcType() == CalcType.RPN
				&& (2L & flags) != 0L) {
			// The stacks are resized before the undo copy is taken, and that copy replaces any
			// earlier undo state.
			setStackLimits(true);
			saveUndoState();
			updateLabels();
			updateDisplay();
		}
	}

	@Override
	protected void saveExtraState(SettingsStore store) {
		// These keys must match those read in loadExtraState.
		stack.saveState(store, "rpn:stack");
		undoStack.saveState(store, "rpn:undo");
		undoEntry.save(store, "rpn:undo-entry");
	}

	@Override
	protected void loadExtraState(SettingsStore store) {
		// Limits are applied without preserving contents before the saved stacks are read;
		// updateModes then converts them to the current format.
		setStackLimits(false);
		stack.restoreState(store, "rpn:stack");
		undoStack.restoreState(store, "rpn:undo");
		undoEntry.load(store, "rpn:undo-entry");
		updateModes();
	}

	/** Whether the undo state is waiting to be saved */
	private boolean undoMarked = false;

	/**
	 * Resize both stacks to the current RPN style
	 */
	private void setStackLimits(boolean preserve) {
		int depth = preferences.getRpnStyle().getDepth();
		int limit = preferences.getRpnStyle().getLimit();
		// Both stacks always get identical limits.
		stack.setSizes(depth, limit, preserve);
		undoStack.setSizes(depth, limit, preserve);
	}

	/**
	 * Mark that the undo state should be saved
	 */
	private void markUndo() {
		if (!undoMarked) {
			DebugLog.debug("Mark undo");
		}
		// Logs only on the first mark; marking again changes nothing.
		undoMarked = true;
	}

	/**
	 * Save the stack contents as the undo state.
	 */
	private void saveUndoState() {
		undoStack.copyFrom(stack);
		undoEntry.copyFrom(entryBuffer);
	}

	/**
	 * Save the undo state if marked and the given stack is the main stack
	 */
	void commitUndo(ValueStack changing) {
		// Only the main stack triggers the save, and only once per mark.
		if (changing == stack && undoMarked) {
			logEvent("Save undo:");
			undoStack.copyFrom(stack);
			undoEntry.copyFrom(entryBuffer);
			undoMarked = false;
		}
	}

	/**
	 * @return zero in the current arithmetic
	 */
	CalcValue zero() {
		// Always the arithmetic's zero; the stack is not read.
		return arithmetic.zero();
	}

	/**
	 * Set the stack contents
	 */
	public void setStack(CalcValue rx, CalcValue ry, CalcValue rz) {
		// Empties the entry and stack before the new values go in.
		reset();
		// Pushed deepest first so rx ends at level 0; null arguments are skipped. For example, (1,
		// 2, 3) leaves level 0 = 1, level 1 = 2, level 2 = 3.
		if (rz != null)
			stack.push(rz);
		if (ry != null)
			stack.push(ry);
		if (rx != null)
			stack.push(rx);
		// The zero that reset() padded below the values is dropped again, down to the style's
		// depth. As after a computed value, the next entry lifts the stack.
		setStackLimits(true);
		stack.setPushed(true);
		updateLabels();
		updateDisplay();
	}

	/**
	 * Propagate any mode changes
	 */
	@Override
	protected void updateModes() {
		if (entryBuffer.isActive()) {
			// An over-long entry is committed and its undo copy dropped.
			if (entryBuffer.isTooLong()) {
				commitEntry();
				undoEntry.clear();
			}
		}
		// One format snapshot serves both stacks so they convert alike.
		NumberFormat snapshot = preferences.getSnapshot();
		stack.convertMismatched(snapshot, arithmetic);
		undoStack.convertMismatched(snapshot, arithmetic);
		updateLabels();
	}

	/** The current contents of the stack */
	final ValueStack stack;

	/** The undo state of the stack */
	final ValueStack undoStack;

	/** The undo state of the display */
	final DisplayEntry undoEntry;

	/** Push any pending entry */
	final void pushPendingEntry() {
		// Acts once per flag; the flag is cleared even when an error on top is not duplicated.
		if (stack.isPushed()) {
			CalcValue value = getTopValue();
			if (!value.isError()) {
				stack.push(value);
			}
			stack.setPushed(false);
		}
	}

	/**
	 * Tell the observer whether the stack holds too few entries
	 * 
	 * @param needed
	 *            the number of stack levels needed
	 */
	final void promptForLevels(int needed) {
		if (observer != null) {
			// Flags one needed level with an empty stack, then two needed levels with fewer
			// present. For example, needed 2 with size 1 gives (false, true).
			observer.setAwaiting(needed >= 1 && stack.size() < 1,
					needed >= 2 && stack.size() < 2);
		}
	}

	@Override
	protected void logEvent(String what) {
		// The text is built only when debug logging is on.
		if (DebugLog.enabled) {
			StringBuffer s = new StringBuffer(what);
			int top = 0;
			if (entryBuffer.isActive()) {
				s.append(" [");
				s.append(entryBuffer.getText());
				s.append("]");
				if (!isBasicMode()) {
					// Outside basic mode level 0 is shown as the entry text, so the listing starts
					// at level 1.
					top = 1;
				}
			}
			for (int i = top; i < stack.size(); ++i) {
				s.append(" ").append(stack.getItem(i));
			}
			if (stack.isPushed()) {
				s.append(" (push)");
			}
			DebugLog.debug(s.toString());
		}
	}
}
