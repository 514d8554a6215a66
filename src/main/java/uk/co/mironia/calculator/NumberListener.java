package uk.co.mironia.calculator;

/**
 * Callback for number choices; onSelect also receives the value held before the change.
 */
public interface NumberListener {
	void onChoose(int newValue);
	void onSelect(int oldValue, int newValue);
}
