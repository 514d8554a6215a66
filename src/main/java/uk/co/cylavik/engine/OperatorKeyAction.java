package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class OperatorKeyAction implements KeyListener {
    final StandardEvaluator engine;
    
    OperatorKeyAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        // Applies to the newest value, even under a pending operator. It does nothing when that
        // value is an error.
        if (engine.commitEntry()) {
            CalcValue result = engine.applyUnary(key, engine.getTopValue());
            engine.enterValue(result, false);
        }
    }
}
