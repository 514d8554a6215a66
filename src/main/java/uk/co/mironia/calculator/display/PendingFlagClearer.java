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
        // Each flag is cleared before clearLine, which would otherwise skip the prompt row.
        // The row is then emptied.
        if (owner.awaitingX) {
            owner.awaitingX = false;
            owner.clearLine(0);
        }

        if (owner.awaitingY) {
            owner.awaitingY = false;
            owner.clearLine(1);
        }
    }
}
