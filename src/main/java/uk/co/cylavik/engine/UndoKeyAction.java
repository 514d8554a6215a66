/*
 * Undo key listener: copies the saved undo stack back into the live stack, and the saved entry too
 * when the preference allows it.
 */
package uk.co.cylavik.engine;

class UndoKeyAction implements KeyListener {

	UndoKeyAction(RpnKeyHandler calc) {
		this.calc = calc;
	}

	@Override
	public void onKey(Key key) {
		// Restore stack contents from undo state
		calc.stack.copyFrom(calc.undoStack);
		// The stack is always restored; the entry only when the preference is set.
		if (calc.preferences.isRestoreEntryOnUndo()) {
			calc.entryBuffer.copyFrom(calc.undoEntry);
		}
	}
	
	private final RpnKeyHandler calc;
}
