package uk.co.cylavik.engine;

/**
 * This class implements the "backspace" function. Unless the entry buffer is empty, the stack
 * (in basic mode) or the pending entry (otherwise) is dealt with first. The key is then always
 * passed through to the entry buffer.
 */
class BackHandler implements KeyListener {
    final RpnKeyHandler calc;

    /**
     * Create key listener for the given calculator.
     */
    BackHandler(RpnKeyHandler calc) {
        this.calc = calc;
    }

    /**
     * With a non-empty entry buffer, the stack or the pending entry is settled before the buffer
     * sees the key. The key always reaches the buffer, even when it is empty.
     */
    @Override
    public void onKey(Key key) {
        if (!calc.entryBuffer.isEmpty()) {
            if (calc.isBasicMode()) {
                //
                // In basic mode, drop the top of the stack if it is still mutable
                //
                if (calc.stack.size() > 0 && calc.stack.get(0).isMutable()) {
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
