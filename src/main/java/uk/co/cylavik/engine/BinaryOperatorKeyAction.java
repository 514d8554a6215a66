/*
 * Handles a binary operator key in the standard evaluator. If an operator is already pending, the
 * new key replaces it. Otherwise the pending work at equal or higher precedence is reduced, and
 * then the operator is pushed.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class BinaryOperatorKeyAction implements KeyListener {
    final StandardEvaluator engine;
    
    BinaryOperatorKeyAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        if (engine.commitEntry()) {
            if (engine.stack.get(0) instanceof Key) {
                // Pressing the same operator twice outside brackets toggles repeat mode, and a
                // different operator drops the repeat state.
                if ((Key)engine.stack.get(0) == key && engine.modifiers.bracketDepth == 0) {
                    engine.modifiers.repeatActive = !engine.modifiers.repeatActive;
                } else {
                    engine.clearRepeat();
                }
                engine.stack.set(0, key);
            } else {
                int count = engine.stack.size();
                CalcValue value = engine.reduceTo(key.precedence);
                // The result is shown only when reduceTo changed the stack size, that is, when
                // something was actually collapsed.
                if (engine.stack.size() != count) {
                    engine.enterValue(value, false);
                }
                engine.clearRepeat();
                engine.stack.add(0, key);
            }
        }
    }
}
