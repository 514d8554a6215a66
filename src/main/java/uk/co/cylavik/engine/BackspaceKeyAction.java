/*
 * Backspace key listener: each press asks the engine's entry buffer for a plain backspace (false)
 * and leaves the stack alone.
 */
package uk.co.cylavik.engine;

class BackspaceKeyAction implements KeyListener {
    final StandardEvaluator engine;
    
    BackspaceKeyAction(StandardEvaluator engine) {
        this.engine = engine;
    }
    
    @Override
    public void onKey(Key key) {
        // DEL and BSP both only take the last character off the entry; the stack is untouched.
        engine.entryBuffer.backspace(false);
    }
}
