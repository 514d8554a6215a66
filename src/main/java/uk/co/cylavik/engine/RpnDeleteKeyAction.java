/*
 * Delete key listener for the RPN handler; it either edits the typed entry or clears the top stack
 * level, and the choice depends on whether an entry exists and whether basic mode is on.
 */
package uk.co.cylavik.engine;

/**
 * This class implements the delete keys. With an entry the buffer takes a backspace in the
 * current mode, otherwise the top of the stack is dropped (basic mode) or replaced by zero.
 */
class RpnDeleteKeyAction implements KeyListener {
    final RpnKeyHandler calc;

    /**
     * Create key listener for the given calculator.
     */
    RpnDeleteKeyAction(RpnKeyHandler calc) {
        this.calc = calc;
    }

    @Override
    public void onKey(Key key) {
        // An entry only takes the backspace, and the stack is left alone.
        if (!calc.entryBuffer.isEmpty()) {
            //
            // Backspace the entry, in smart mode when in basic mode
            //
            calc.entryBuffer.backspace(calc.isBasicMode());
        } else if (calc.stack.size() > 0) {
            //
            // In basic mode the top of the stack is dropped, otherwise it is
            // replaced by zero and no longer pushed
            //
            if (calc.isBasicMode()) {
                calc.stack.pop();
            } else {
                // Zero comes from the current arithmetic, so it has the active number type. With
                // an empty entry and an empty stack, the key does nothing at all.
                calc.stack.setItem(0, calc.arithmetic.zero());
                calc.stack.setPushed(false);
            }
        }
    }
}
