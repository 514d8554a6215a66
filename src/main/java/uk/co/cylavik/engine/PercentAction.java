/*
 * Handles the percent key in the standard evaluator by dividing the current value by a hundred.
 * After a pending add or subtract, the result becomes that percentage of the left operand.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class PercentAction implements KeyListener {
    final StandardEvaluator engine;
    
    PercentAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        if (engine.commitEntry()) {
            /* Percent:
             * After +,-, evaluate as n * (x/100),
             * otherwise evaluate as x/100,
             * and show the value without reducing.
             */
            CalcValue result = engine.arithmetic.divide(engine.getTopValue(), CalculatorEngine.HUNDRED);
            if (engine.stack.size() >= 3) {
                // The layout is x at 0, op at 1, n at 2, and a failed cast keeps plain x/100. For
                // example, 200 + 10 % gives 20, with the addition still pending.
                try {
                    Key op = (Key)engine.stack.get(1);
                    CalcValue next = engine.getStackValue(2);
                    if (op == Key.ADD || op == Key.SUB) 
                        result = engine.arithmetic.multiply(result, next);
                } catch(Exception exc) {
                    // just use base result.
                }
            }
            engine.enterValue(result, false);
        }
    }
}
