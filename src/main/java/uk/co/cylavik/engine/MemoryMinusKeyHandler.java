package uk.co.cylavik.engine;

// class for m- key
class MemoryMinusKeyHandler implements KeyListener
{
    final CalculatorEngine engine;

    MemoryMinusKeyHandler(CalculatorEngine engine)
    {
        this.engine = engine;
    }

    @Override
    public void onKey(Key key)
    {
        // Does nothing unless commitEntry leaves a usable top; otherwise the top value is subtracted from
        // memory slot 0 with the current arithmetic.
        if (engine.commitEntry())
        {
            // just modify X
            engine.device.memory.subtractFrom(0, engine.getTopValue(), engine.arithmetic);
        }
    }
}
