package uk.co.cylavik.engine;

import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumberFormatter;
import uk.co.cylavik.calc.engine.NumericContext;
import uk.co.cylavik.calc.settings.SettingsStore;

/**
 * Mutable buffer of characters holding the number as the user is entering it.
 * Also used to prevent excessively long entries, and to apply grouping
 * for display purposes.
 */
public class DisplayEntry implements KeyListener, NumberFormatter {
    /**
     * A buffer of characters that represents the way the user has
     * input the number, including exponents, decimal points, fractions, etc.
     */
    private final StringBuilder buffer = new StringBuilder(20);
    /**
     * Supplies radix, digit limit, fraction-character limit and fraction style; they are read on every key,
     * so setting changes apply to the next key press.
     */
    private final Calculator settings;
    private boolean active = false;

    public DisplayEntry(Calculator settings) {
        this.settings = settings;
    }

    /**
     * Replaces this entry's text and active flag with the other entry's.
     */
    public void copyFrom(DisplayEntry other) {
        buffer.setLength(0);
        buffer.append(other.buffer);
        active = other.active;
    }

    public void clear() {
        buffer.setLength(0);
        active = false;
    }

    public String getText() {
        return buffer.toString();
    }

    public boolean isActive() {
        return active;
    }

    public boolean isEmpty() {
        return buffer.length() == 0;
    }

    public boolean hasDecimalPoint() {
        return buffer.indexOf(".") >= 0;
    }

    public boolean hasExponent() {
        return buffer.indexOf("e") >= 0;
    }

    public boolean hasFraction() {
        return buffer.indexOf("/") >= 0;
    }

    public boolean hasDegree() {
        return buffer.indexOf("\u00b0") >= 0;
    }

    public boolean hasSeconds() {
        return buffer.indexOf("'") >= 0;
    }

    @Override
    public void onKey(Key key) {
        // Only plain entry can add an 'e', so an entry with an exponent takes only digit and sign
        // keys from then on.
        if (hasExponent()) {
            // Once in exponent mode, that takes priority
            applyExponent(key);
        }
        else if (hasFraction()) {
            applyFraction(key);
        }
        else if (hasDegree()) {
            applyDms(key);
        }
        else {
            applyPlain(key);
        }

        // Mark the entry as active as soon as some text is available
        if (buffer.length() > 0) {
            active = true;
        }
    }

    // For numbers without special symbols ("mantissa", "plain")
    private void applyPlain(Key key) {
        // buffer-specific calculations
        int signSize = buffer.length() == 0 ? 0 : (buffer.charAt(0) == '-'? 1 : 0);
        // Example: "-12.5" gives signSize 1, dotPos 3 and digits 5 - 1 - 1 = 3.
        int dotPos = buffer.indexOf(".");
        int digits = buffer.length() - signSize - (dotPos >= 0 ? 1 : 0);

        // A digit key counts only if it is below the radix, so A to F are ignored in decimal.
        if (key.digit >= 0 && key.digit < settings.getRadix()) {
            // Drop a leading zero when no decimal point has been entered
            if (dotPos < 0 && signSize < buffer.length() && buffer.charAt(signSize) == '0') {
                // Example: "-0" then 7 gives "-7". The removed zero no longer counts towards the
                // limit.
                buffer.deleteCharAt(signSize);
                --digits;
            }

            // Digits beyond the limit are silently dropped.
            if (digits < settings.getMaxDigits())
                buffer.append(key.character);
        }
        else if (key == Key.PNT) {
            // Start with a zero if nothing but a sign has been entered yet
            if (buffer.length() == signSize)
                buffer.append("0.");
            else if (dotPos < 0)
                buffer.append(".");
        }

        else if (key == Key.SGN) {
            toggleSign();
        }
        else if (key == Key.EXP) {
            // Replace an empty buffer, or a lone sign, with 1 so that we don't show a value with
            // only "e" in it.
            if (buffer.length() == signSize)
                buffer.append("1");
            // The exponent always starts three digits wide. applyExponent shifts digits through
            // this fixed width.
            buffer.append("e000");
        }
        else if (key == Key.FRN) {
            // don't allow fractions crossed with decimal points
            int maxDigits = settings.getMaxDigits() - (settings.isFractionCharsLimited()? 1 : 0);
            // When slashes count as digits, one place is kept for the slash. A numerator that is
            // empty or starts with zero cannot start a fraction.
            if (dotPos < 0 && digits > 0 && digits < maxDigits && buffer.charAt(signSize) != '0') {
                buffer.append('/');
            }
        }
        else if (key == Key.DMS) {
            // don't allow sexagesimal crossed with decimal points, limit DMS to 4 digits
            if (dotPos < 0 && digits > 0 && digits <= 4)
                buffer.append("\u00b0");
        }
    }

    /** For numbers with an exponent suffix ('e')
     */
    private void applyExponent(Key key) {
        // The exponent is always three digits after the 'e', with an optional '-' before them.
        int ex = buffer.indexOf("e");
        // Exponent digits are decimal whatever the radix.
        if (key.digit >= 0 && key.digit < 10) {
            // Shift the exponent digits left and add the new one at the end
            if (buffer.charAt(ex + 1) == '-')
                buffer.deleteCharAt(ex+2);
            else
                buffer.deleteCharAt(ex + 1);
            // Example: "1e012" then 3 gives "1e123". The leftmost exponent digit is dropped.
            buffer.append(key.character);
        }
        else if (key == Key.SGN) {
            // Sign toggles the exponent here, not the mantissa.
            if (buffer.charAt(ex + 1) == '-')
                buffer.deleteCharAt(ex+1);
            else
                buffer.insert(ex + 1, '-');
        }
    }

    /** For fractions with a '/' character
     */
    private void applyFraction(Key key) {
        boolean fractionCharsLimited = settings.isFractionCharsLimited();

        int length = buffer.length();
        int signCount = (length == 0 || buffer.charAt(0) != '-')? 0 : 1;

        int firstSlash = buffer.indexOf("/");
        int secondSlash = buffer.indexOf("/", firstSlash + 1);

        // Slashes are subtracted, then added back when they count as digits. Example: "12/34"
        // gives 4, or 5 when slashes count as digits.
        int digits = length - signCount - (secondSlash < 0 ? 1 : 2) + (fractionCharsLimited? (secondSlash < 0 ? 1 : 2) : 0);

        // This counts the characters after the last slash. The check below caps it at 5.
        int denomCount = (secondSlash < 0 ? length - firstSlash - 1 : length - secondSlash - 1);
        if (key.digit >= 0 && key.digit < 10) {
            // don't allow zero as first digit after a slash
            if (!(key.digit == 0 && (firstSlash == length - 1 || secondSlash == length - 1))) {
                // A zero is refused directly after a slash.
                if (digits < settings.getMaxDigits() && denomCount < 5)
                    buffer.append(key.character);
            }
        }
        else if (key == Key.SGN) {
            toggleSign();
        }
        else if (key == Key.FRN && secondSlash < 0 && firstSlash != length - 1) {
            // If fraction characters are limited, slashes count towards the digit limit
            if (fractionCharsLimited) {
                // A slash is accepted only if the last slash is not the final character, and at
                // most two slashes are allowed. Slashes use digit places when fraction
                // characters are limited.
                if (digits < settings.getMaxDigits()-1)
                    buffer.append('/');
            }
            else {
                if (digits < settings.getMaxDigits())
                    buffer.append('/');
            }
        }
    }

    // For sexagesimal angles with a DMS character
    private void applyDms(Key key) {
        int length = buffer.length();
        int signCount = length == 0 ? 0 : (buffer.charAt(0) == '-' ? 1 : 0);

        int dotPos = buffer.indexOf(".");

        int degPos = buffer.indexOf("\u00b0");
        int secPos = buffer.indexOf("'");

        // This excludes sign, degree mark, point and seconds mark. Example: "12°30'" gives 6 - 1 -
        // 1 = 4.
        int digits = length - signCount - (dotPos < 0 ? 1 : 2) - (secPos >= 0 ? 1 : 0);

        if (key.digit >= 0 && key.digit < 10) {
            // don't allow a second zero directly after a marker
            if (!(key.digit == 0 && (degPos == length - 2 || secPos == length - 2) && buffer.charAt(buffer.length() - 1) == '0')) {
                // Once a point sits before the seconds mark, no more digits are accepted.
                if ((secPos < 0 || dotPos < 0 || dotPos >= secPos) && digits < settings.getMaxDigits())
                    buffer.append(key.character);
            }
        }
        else if (key == Key.SGN) {
            toggleSign();
        }
        else if (key == Key.PNT) {
            // only one decimal point
            if (dotPos < 0) {
                // A point directly after a marker gets a leading '0', but only if that zero fits
                // within the digit limit.
                if (degPos == length - 1 || secPos == length - 1) {
                    // if a marker is the last character, add a 0 before the point
                    if (digits >= settings.getMaxDigits())
                        return;
                    buffer.append('0');
                }
                buffer.append('.');
            }
        }
        else if (key == Key.DMS) {
            // seconds marker can't appear immediately after degree marker
            if (secPos < 0 && degPos < length - 1) {
                // Example: "12°5" then DMS gives "12°05'". A DMS key directly after the degree
                // mark is ignored.
                if (degPos == length - 2) // single digit after the degree mark: pad with a zero
                    buffer.insert(length - 1, '0');
                buffer.append("'");
            }
        }
    }

    /**
     * Acts on the whole buffer. On an empty buffer it leaves "-" alone.
     */
    private void toggleSign() {
        if (buffer.length() > 0 && buffer.charAt(0) == '-')
            buffer.deleteCharAt(0);
        else {
            buffer.insert(0, '-');
        }
    }

    public void backspace(boolean smartMode) {
        final int length = buffer.length();
        int ex = buffer.indexOf("e");
        // ex is never 0, because an empty entry gets "1" before the 'e'.
        if (ex > 0) {
            // If exponent is zero, backspace just removes exponent from buffer
            int exponentStart = (buffer.charAt(ex + 1) == '-') ? ex + 2 : ex + 1;
            // An all-zero exponent is removed with its 'e' and any '-'.
            if (buffer.substring(exponentStart).equals("000"))
                buffer.setLength(ex);
            else {
                // Otherwise digits shift right and keep three places. Example: "e123" gives
                // "e012".
                buffer.deleteCharAt(length - 1);
                buffer.insert(exponentStart, '0');

            }
        }
        else if (length > 0) {
            // Smart mode just drops the last character and may leave "-" or an empty buffer.
            if (smartMode)
                buffer.setLength(length - 1);
            else {
                // Handle unary minus (don't allow just a minus sign, remove whole thing)
                // Leave "0" when the last digit is removed
                int signCount = buffer.charAt(0) == '-' ? 1 : 0;
                int reducedLength = length - 1;
                // Example: "-5" would leave a lone "-", so everything goes and "0" is shown.
                if (reducedLength == 1 && signCount != 0)
                    --reducedLength;
                buffer.setLength(reducedLength);
                if (reducedLength == 0)
                    buffer.append("0");
            }
        }
    }

    /**
     * Parsing is left to the context. A fraction is put into the default form unless its style is
     * to be preserved.
     */
    public CalcValue evaluate(NumericContext context) {
        CalcValue value = context.parse(buffer.toString());

        // Unless the fraction style is to be preserved, use the default form
        if (value instanceof Fraction && !settings.isPreserveFractionStyle())
            value = ((Fraction)value).withDefaultForm();

        return value;
    }

    /**
     * Stored under the key and under key + ":active".
     */
    public void save(SettingsStore settings, String key) {
        settings.put(key, buffer.toString());
        settings.put(key + ":active", active);
    }

    public void load(SettingsStore settings, String key) {
        buffer.setLength(0);
        buffer.append(settings.get(key, ""));
        active = settings.get(key + ":active", false);

        // A non-empty loaded value is always flagged as active
        if (buffer.length() > 0)
            active = true;
    }

    public boolean isTooLong() {
        boolean result = false;

        if (buffer.length() != 0) {
            final int maxDigits = settings.getMaxDigits();
            final boolean includeSlash = settings.isFractionCharsLimited();
            final int digitCount = countDigits(includeSlash);
            if (digitCount > maxDigits)
                result = true;
            else if (digitCount == maxDigits) {
                // Reaching the limit with a trailing slash is too long, since the denominator has
                // no room.
                char last = buffer.charAt(buffer.length() - 1);
                if (last == '/')
                    result = true;
            }
        }

        return result;
    }

    /**
     * Counts 0-9 and uppercase A-F, plus slashes if asked. Sign, point and markers are skipped.
     * Counting stops at the lowercase exponent 'e'.
     */
    private int countDigits(boolean includeSlash) {
        int result = 0;

        final int length = buffer.length();
        for (int i = 0; i < length; ++i) {
            char ch = buffer.charAt(i);
            switch (ch) {
                // Hex characters count as digits
                case '0':
                case '1':
                case '2':
                case '3':
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                case 'A':
                case 'B':
                case 'C':
                case 'D':
                case 'E':
                case 'F':
                    ++result;
                    break;
                case '/':
                    if (includeSlash)
                        ++result;
                    break;
                case 'e':
                    return result;
            }
        }

        return result;
    }

    @Override
    public String toString() {
        return buffer.length() > 0 ? buffer.toString() : "<empty>";
    }

    @Override
    public boolean apply(StringBuilder output, NumberFormat format) {
        final int startPos = output.length();

        // Append the entry text as-is to the output
        output.append(buffer);

        // Unless leadingZeroExponent is set, drop leading zeros after the 'e'
        if (!format.leadingZeroExponent) {
            // Example: "1e005" gives "1e5" and "1e012" gives "1e12". "e-005" has no "e0", so it is
            // left unchanged.
            int eIndex = output.indexOf("e00", startPos);
            if (eIndex >= 0)
                output.replace(eIndex, eIndex + 3, "e");
            else {
                eIndex = output.indexOf("e0", startPos);
                if (eIndex >= 0)
                    output.replace(eIndex, eIndex + 2, "e");
            }
        }

        // Apply grouping
        format.applyGrouping(output);

        // Always reports that the entry was formatted.
        return true;
    }
}
