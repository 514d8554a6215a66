package uk.co.cylavik.engine;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import uk.co.cylavik.angle.Angle;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumericContext;
import uk.co.cylavik.calc.settings.SettingsStore;

// an ordered stack of values, kept between a minimum and a maximum size
public class ValueStack
{
    // the items on the stack
    private final List items = new ArrayList();
    /**
     * Saved and restored with the stack and shown by toString, but never read by the stack
     * operations here.
     */
    private boolean pushed = false;
    private CalcValue lastX = null;

    // the size limits of the stack
    private int minSize = 0;
    private int maxSize = 0;

    private final RpnKeyHandler source;

    public ValueStack(RpnKeyHandler source, int minSize, int maxSize)
    {
        this.source = source;
        // The source must be assigned before this call, because normalize pads short stacks with
        // source.zero().
        setSizes(minSize, maxSize, false);
    }

    public void setSizes(int minSize, int maxSize, boolean preserve)
    {
        this.minSize = minSize;
        this.maxSize = maxSize;

        normalize();

        // After clamping, zero items at the bottom are dropped down to the minimum, e.g. minSize 1
        // turns [5, 0, 0] into [5].
        while ((items.size() > minSize) && ((CalcValue)items.get(items.size() - 1)).isZero())
            items.remove(items.size() - 1);
    }

    /**
     * Only fractions and angles that the format cannot show are replaced by engine.toReal(); other
     * values are left alone.
     */
    public void convertMismatched(NumberFormat format, NumericContext engine)
    {
        int sz = items.size();
        for (int i = 0; i < sz; ++i)
        {
            CalcValue value = (CalcValue)items.get(i);
            if (((value instanceof Fraction) || (value instanceof Angle)) && !value.canDisplay(format))
                items.set(i, engine.toReal(value));
        }
    }

    public int size()
    {
        return items.size();
    }

    public CalcValue getItem(int ix)
    {
        return (CalcValue)items.get(ix);
    }

    public void reset()
    {
        // Every mutator calls commitUndo before changing the items, so the source sees the contents
        // as they were.
        source.commitUndo(this);
        items.clear();
        for (int i = 0; i < minSize; ++i)
            items.add(source.zero());
    }

    /**
     * Index 0 is the top; when the stack is already full the bottom item is dropped, e.g. maxSize
     * 4 with four items loses the oldest.
     */
    public void push(CalcValue x)
    {
        source.commitUndo(this);
        items.add(0, x);
        if (items.size() > maxSize)
            items.remove(items.size() - 1);
    }

    /**
     * Removing from an empty list throws IndexOutOfBoundsException; after the pop the stack is
     * refilled to minSize.
     */
    public CalcValue pop()
    {
        source.commitUndo(this);

        // remove the top item
        CalcValue removed = (CalcValue)items.remove(0);
        // One item was removed, so at most one needs adding back, e.g. minSize 4 turns [a, b, c,
        // d] into [b, c, d, d] and returns a.
        if (items.size() < minSize)
        {
            if (items.size() == 0)
                items.add(source.zero());
            else
            {
                // pad the stack with the last item
                CalcValue last = (CalcValue)items.get(items.size() - 1);
                items.add(last);
            }
        }
        return removed;
    }

    public void rotate()
    {
        // With fewer than two items this does nothing and records no state; otherwise the top item
        // moves to the bottom.
        if (items.size() >= 2)
        {
            source.commitUndo(this);
            CalcValue first = (CalcValue)items.remove(0);
            items.add(first);
        }
    }

    public void setItem(int i, CalcValue value)
    {
        source.commitUndo(this);
        items.set(i, value);
    }

    /**
     * Adds at the bottom; unlike push, nothing trims the stack to maxSize here.
     */
    public void append(CalcValue value)
    {
        source.commitUndo(this);
        items.add(value);
    }

    public void setPushed(boolean value)
    {
        pushed = value;
    }

    public boolean isPushed()
    {
        return pushed;
    }

    public void setLastX(CalcValue value)
    {
        lastX = value;
    }

    public CalcValue getLastX()
    {
        return lastX;
    }

    /**
     * Keys written: prefix holds the count, prefix:i each item from the top, plus prefix:push and
     * prefix:lastx; restoreState reads the same keys.
     */
    public void saveState(SettingsStore settings, String prefix)
    {
        int sz = items.size();
        settings.put(prefix, sz);
        for (int i = 0; i < sz; ++i)
            settings.put(prefix + ":" + i, (CalcValue)items.get(i));

        settings.put(prefix + ":push", pushed);
        settings.put(prefix + ":lastx", lastX);
    }

    public void restoreState(SettingsStore settings, String prefix)
    {
        items.clear();
        int sz = settings.get(prefix, 0);
        for (int i = 0; i < sz; ++i)
        {
            // Missing items are skipped rather than stored as null, so the restored stack may be
            // shorter than the saved count before normalize.
            CalcValue item = settings.get(prefix + ":" + i, (CalcValue)null);
            if (item != null)
                items.add(item);
        }
        // Pads or trims the restored items to this stack's current limits, which may differ from
        // those when it was saved.
        normalize();

        pushed = settings.getBoolean(prefix + ":push", false);
        lastX = settings.get(prefix + ":lastx", (CalcValue)null);
    }

    public void copyFrom(ValueStack stack)
    {
        // Both stacks must have the same size limits, otherwise IllegalArgumentException is thrown
        // before anything changes.
        if ((minSize != stack.minSize) || (maxSize != stack.maxSize))
            throw new IllegalArgumentException("Cannot copy stack with different min/max sizes");

        items.clear();

        // The same value objects end up in both stacks; unlike the other mutators, no commitUndo is
        // recorded.
        Iterator copied = stack.items.iterator();
        while (copied.hasNext())
            items.add(copied.next());

        this.pushed = stack.pushed;
        this.lastX = stack.lastX;
    }

    /**
     * Pads up to minSize first, then trims to maxSize, so when minSize exceeds maxSize the trim
     * wins.
     */
    private void normalize()
    {
        while (items.size() < minSize)
            items.add(source.zero());

        while (items.size() > maxSize)
            items.remove(items.size() - 1);
    }

    @Override
    public String toString()
    {
        // assemble the stack contents
        StringBuffer sb = new StringBuffer();

        for (int i = 0; i < items.size(); ++i)
        {
            // Every item, the first included, is preceded by a single space.
            sb.append(' ');
            sb.append(items.get(i));
        }

        if (pushed)
            sb.append(" (push)");

        return sb.toString();
    }
}
