package uk.co.mironia.calculator.display;

/**
 * Runnable that clears the awaiting flags on the display
 */
class PendingFlagClearer implements Runnable {
    final CalculatorDisplay owner;

    PendingFlagClearer(CalculatorDisplay owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Each flag is cleared before setHistoryIndex, which would otherwise skip the prompt row.
        // The row is then emptied.
        if (owner.awaitingX) {
            owner.awaitingX = false;
            owner.setHistoryIndex(0);
        }

        if (owner.awaitingY) {
            owner.awaitingY = false;
            owner.setHistoryIndex(1);
        }
    }
}
