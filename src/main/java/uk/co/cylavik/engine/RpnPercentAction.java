/*
 * Percent key listener for the RPN handler: takes the top level as a percentage of the level below
 * and enters the result. When the stack is too short, it asks for two levels instead.
 */
package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;

class RpnPercentAction implements KeyListener {
    final RpnKeyHandler engine;
    
    RpnPercentAction(RpnKeyHandler engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        // Called only to commit any typed entry.
        engine.commitEntry();
        if (engine.stack.size() < 2) {
            engine.promptForLevels(2);
        } else {
            CalcValue top = engine.getStackEntry(0);
            CalcValue top2 = engine.getStackEntry(1);
            // Computes second × (top / 100) without dropping the second entry. For example, 200
            // and 15 give 30.
            if (!top.isError() && !top2.isError()) {
                // Last X is set to the percentage before the result is entered, so LastXKeyAction
                // can bring it back.
                engine.stack.setLastX(top);
                CalcValue result = engine.arithmetic.divide(top, CalculatorEngine.HUNDRED);
                result = engine.arithmetic.multiply(top2, result);
                engine.enterValue(result, true);
            }
        }
    }
}
