package uk.co.cylavik.engine;

class DigitKeyAction implements KeyListener {
    final StandardEvaluator engine;
    
    DigitKeyAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        // When isTopError() holds, stack, brackets and repeat state are reset before the first
        // digit.
        if (engine.isTopError()) {
            engine.reset();
        }
        engine.entryBuffer.onKey(key);
    }
}
