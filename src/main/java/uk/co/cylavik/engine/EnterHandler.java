package uk.co.cylavik.engine;

/**
 * This class implements the "enter" function. With an empty entry buffer the buffer is told the
 * current mode, otherwise the top of the stack is dropped (basic mode) or replaced by the current
 * value.
 */
class EnterHandler implements KeyListener {
    final RpnKeyHandler calc;

    /**
     * Create key listener for the given calculator.
     */
    EnterHandler(RpnKeyHandler calc) {
        this.calc = calc;
    }

    @Override
    public void onKey(Key key) {
        // An empty buffer only records the mode, and the stack is left alone.
        if (calc.entryBuffer.isEmpty()) {
            //
            // Tell the entry buffer whether it's in basic mode
            //
            calc.entryBuffer.setBasic(calc.isBasicMode());
        } else if (calc.stack.size() > 0) {
            //
            // In basic mode the top of the stack is dropped, otherwise it is
            // replaced by the current value and no longer editable
            //
            if (calc.isBasicMode()) {
                calc.stack.pop();
            } else {
                calc.stack.set(0, calc.arithmetic.current());
                calc.stack.setEditable(false);
            }
        }
    }
}
