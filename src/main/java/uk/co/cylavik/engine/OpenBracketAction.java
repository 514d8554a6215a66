package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class OpenBracketAction implements KeyListener {
    final StandardEvaluator engine;
    
    OpenBracketAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        engine.clearRepeat();
        // A typed number followed by "(" is taken as multiplication. The stack is reduced to MUL's
        // level, then MUL, the bracket and a zero placeholder are pushed. Nothing is pushed if the
        // top is an error.
        if (engine.entryBuffer.isActive()) {
            if (engine.commitEntry()) {
                engine.enterValue(engine.reduceTo(Key.MUL.precedence), false);
                if (!engine.isTopError()) {
                    engine.stack.add(0, Key.MUL);
                    engine.stack.add(0, Key.OBKT);
                    engine.stack.add(0, engine.arithmetic.zero());
                    engine.modifiers.bracketDepth++;
                }
            }
        } else if (!engine.isTopError()) {
            // A finished value on top is discarded; the bracket starts a fresh operand.
            if (engine.stack.get(0) instanceof CalcValue) {
                engine.stack.remove(0);
            }
            engine.stack.add(0, Key.OBKT);
            engine.stack.add(0, engine.arithmetic.zero());
            engine.modifiers.bracketDepth++;
        }
    }
}
