/*
 * Callback interface through which implementers react to layout resizes and to drag changes of the
 * display row count.
 */
package uk.co.mironia.calculator;

/**
 * Callback from CalcLayout: reports its new size, and the new display row count after a drag resize.
 */
public interface CalcLayoutSizeListener {
	void onDisplayRowsChanged(int rows);
	void onLayoutSizeChanged(int width, int height);
}
