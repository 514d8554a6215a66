package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class BinaryOpAction implements KeyListener {
    final RpnKeyHandler engine;
    
    BinaryOpAction(RpnKeyHandler engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        // Called only to commit any typed entry.
        engine.commitEntry();
        if (engine.stack.size() < 2) {
            engine.promptForLevels(2);
        } else {
            CalcValue value = engine.getStackEntry(0);
            CalcValue top2 = engine.getStackEntry(1);
            // Neither operand may be an error. The second entry is the left operand: 8 then 2 with
            // divide gives 4.
            if (!value.isError() && !top2.isError()) {
                engine.stack.setLastX(value);
                engine.stack.pop();
                value = engine.applyBinary(key, top2, value);
                engine.enterValue(value, true);
            }
        }
    }
}
