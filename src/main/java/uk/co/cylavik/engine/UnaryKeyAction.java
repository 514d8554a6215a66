package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class UnaryKeyAction implements KeyListener {
    final RpnKeyHandler engine;
    
    UnaryKeyAction(RpnKeyHandler engine) {
        this.engine = engine;
    }

    @Override
    public void onKey(Key key) {
        // Called for its side effect of moving a typed entry onto the stack; the result is
        // ignored.
        engine.commitEntry();
        if (engine.stack.size() < 1) {
            engine.promptForLevels(1);
        } else {
            CalcValue value = engine.getStackEntry(0);
            // An error on top is left alone. Otherwise the operand is kept as last X before its
            // result is entered.
            if (!value.isError()) {
                engine.stack.setLastX(value);
                value = engine.applyUnary(key, value);
                engine.enterValue(value, true);
            }
        }
    }
}
