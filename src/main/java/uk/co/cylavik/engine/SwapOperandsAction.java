package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class SwapOperandsAction implements KeyListener {
    final RpnKeyHandler engine;
    
    SwapOperandsAction(RpnKeyHandler engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        engine.commitEntry();
        // An error value in either of the top two slots makes this a no-op. That check runs
        // before the size check, so no button-state update happens either.
        if ((engine.stack.size() >= 1 && engine.stack.getItem(0).isError())
                || (engine.stack.size() >= 2 && engine.stack.getItem(1).isError()))
            return;
        if (engine.stack.size() < 2) {
            engine.promptForLevels(2);
        } else {
            CalcValue top = engine.stack.getItem(0);
            CalcValue top2 = engine.stack.getItem(1);
            engine.stack.setItem(1, top);
            engine.stack.setItem(0, top2);
            engine.stack.setPushed(true);
        }
    }
}
