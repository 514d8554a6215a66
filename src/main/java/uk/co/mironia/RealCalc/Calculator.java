/*
 * Concrete activity that fills the base calculator activity's hooks with fixed answers: a package
 * name string, the Google store links, no drag flags and an empty view refresh.
 */
package uk.co.mironia.RealCalc;

import android.annotation.SuppressLint;

import uk.co.mironia.calculator.CalculatorActivity;
import uk.co.mironia.calculator.StoreLinks;
import uk.co.mironia.calculator.compat.DragFlags;

@SuppressLint("Registered")
public class Calculator extends CalculatorActivity {

    @Override
    protected void refreshViews() { }

    @Override
    protected String getPlusPackage() {
        return "uk.co.example.RealCalcPlus";
    }

    @Override
    protected StoreLinks getStoreLinks() { return StoreLinks.GOOGLE; }

    @Override
    protected DragFlags createDragFlags() { return null; }

}
