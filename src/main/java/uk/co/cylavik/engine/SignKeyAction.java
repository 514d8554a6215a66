package uk.co.cylavik.engine;

class SignKeyAction implements KeyListener {
    final StandardEvaluator engine;
    
    SignKeyAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        // In the integer engine, a live entry is committed and then negated as a value. Otherwise
        // the sign toggles inside the entry, or the top value is negated when nothing is typed.
        if (engine.preferences.isIntegerEngine() && engine.entryBuffer.isActive()) {
            if (engine.commitEntry()) engine.operatorAction.onKey(Key.SGN);
        } else if (!engine.entryBuffer.isActive()) {
            engine.operatorAction.onKey(Key.SGN);
        } else { 
            engine.entryBuffer.onKey(key);
        }
    }
}
