package uk.co.mironia.calculator.dialog;

/**
 * A markup insertion token
 *
 * Tokens are contained in [] or {}
 */
class MarkupToken
{
    /**
     * The range includes both delimiters, and end is exclusive.
     */
    int start;
    int end;
    char delimiter;
    String content;
}
