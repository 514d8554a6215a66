/*
 * Handles the equals key by committing the whole standard-evaluator stack with repeat allowed.
 */
package uk.co.cylavik.engine;

class EvaluateAction implements KeyListener {
    final StandardEvaluator engine;
    
    EvaluateAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        engine.commit(true);
    }
}
