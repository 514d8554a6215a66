/*
 * Closes one open bracket in the standard evaluator by reducing the operations inside it and
 * removing its marker. With no bracket open it does nothing.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class CloseBracketAction implements KeyListener {
    final StandardEvaluator engine;
    
    CloseBracketAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        if (engine.modifiers.bracketDepth > 0) {
            // An error top drops every bracket level instead.
            if (engine.commitEntry()) {
                // A trailing operator, as in "(4 +", takes the nearest value as its right operand.
                if (!(engine.stack.get(0) instanceof CalcValue)) {
                    engine.stack.add(0, engine.getTopValue());
                }
                engine.enterValue(engine.reduceTo(1), false); 
                engine.modifiers.bracketDepth--;
            } else engine.modifiers.bracketDepth = 0;
        }
    }
}
