package uk.co.cylavik.engine;

// class for CLR and CLS keys
class ClearKeyHandler implements KeyListener
{
    final CalculatorEngine engine;

    ClearKeyHandler(CalculatorEngine engine)
    {
        this.engine = engine;
    }

    @Override
    public void onKey(Key key)
    {
        // CLR and CLS reset the modifiers and empty the stack and entry buffer, then refresh.
        engine.reset();
    }
}
