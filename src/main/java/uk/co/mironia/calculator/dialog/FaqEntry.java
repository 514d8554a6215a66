package uk.co.mironia.calculator.dialog;

/**
 * Ties one FAQ item to RichText through a ToggleSpan pointing back here and an answer span. The
 * answer, expanded and index fields start as null, false and 0.
 */
class FaqEntry {
    final RichText richText;
    final ToggleSpan linkSpan;
    final RichText.FaqAnswerSpan answerSpan;
    CharSequence answer;
    boolean expanded;
    int index;

    FaqEntry(RichText richText) {
        this.richText = richText;
        linkSpan = new ToggleSpan(richText, this);
        answerSpan = richText.new FaqAnswerSpan();
    }
}
