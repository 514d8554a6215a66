/*
 * Drop key listener for the RPN handler: commits any typed entry, then removes the top stack
 * level; on an empty stack it only commits.
 */
package uk.co.cylavik.engine;

class DropKeyAction implements KeyListener {
    final RpnKeyHandler engine;
    
    DropKeyAction(RpnKeyHandler engine) {
        this.engine = engine;
    }

    @Override
    public void onKey(Key key) {
        engine.commitEntry();
        if (engine.stack.size() >= 1) {
            // After dropping the top, entry stays pending if entries remain or the stack is being
            // edited.
            engine.stack.setPushed(engine.stack.size() > 1 || engine.isBasicMode());
            engine.stack.pop();
        }
    }
}
