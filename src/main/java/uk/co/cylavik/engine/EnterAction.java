package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class EnterAction implements KeyListener {
    final RpnKeyHandler engine;
    
    EnterAction(RpnKeyHandler engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        // While stack editing, a live entry is only committed; otherwise a top that is not an error
        // is set again. Entry pending is cleared on every path.
        if (engine.isBasicMode()) {
            if (engine.entryBuffer.isActive()) {
                engine.commitEntry();
            } else if (engine.stack.size() > 0) {
                CalcValue entry = engine.getTopValue();
                if (!entry.isError()) engine.stack.push(entry);
            }
        } else if (engine.commitEntry()) {
            engine.stack.push(engine.getTopValue());
        }
        engine.stack.setPushed(false);
    }
}
