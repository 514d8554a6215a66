/*
 * Listener for digit and other entry keys in the RPN handler. Before the first key of a new number
 * it settles the stack: in basic mode it removes an error left on top, and otherwise it pushes the
 * pending entry. It then always lets the entry buffer take the key.
 */
package uk.co.cylavik.engine;

/**
 * This class handles the entry keys. When the entry buffer is empty (a new entry starts), the stack
 * (in basic mode) or the pending entry (otherwise) is dealt with first. The key is then always
 * passed through to the entry buffer.
 */
class RpnEntryKeyAction implements KeyListener {
    final RpnKeyHandler calc;

    /**
     * Create key listener for the given calculator.
     */
    RpnEntryKeyAction(RpnKeyHandler calc) {
        this.calc = calc;
    }

    /**
     * With an empty entry buffer, the stack or the pending entry is settled before the buffer
     * sees the key. The key always reaches the buffer.
     */
    @Override
    public void onKey(Key key) {
        // Only the first key of an entry finds the buffer empty, so this preparation runs once per
        // typed number.
        if (calc.entryBuffer.isEmpty()) {
            if (calc.isBasicMode()) {
                //
                // In basic mode, drop the top of the stack if it is still an error
                //
                if (calc.stack.size() > 0 && calc.stack.getItem(0).isError()) {
                    // Only level 0 is checked, so an error left by the last operation is replaced
                    // by the new number instead of staying below it.
                    calc.stack.pop();
                }
            } else {
                //
                // Otherwise push the pending entry
                //
                calc.pushPendingEntry();
            }
        }
        //
        // Now pass the key event onto the entry buffer
        //
        calc.entryBuffer.onKey(key);
    }
}
