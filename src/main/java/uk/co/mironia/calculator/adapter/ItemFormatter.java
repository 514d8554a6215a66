/*
 * Builds styled text for list rows: numbers with raised exponents or stacked fractions, unit and
 * constant symbols written in a small markup, and two-line constant entries. formatConstantEntry
 * combines formatNumber and appendMarkup, and createStdFormat produces the NumberFormat that the
 * adapters pass to formatNumber.
 */
package uk.co.mironia.calculator.adapter;

import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;

import uk.co.mironia.calculator.dialog.HiddenSpan;
import uk.co.mironia.calculator.dialog.SubscriptShiftSpan;
import uk.co.mironia.calculator.dialog.SuperscriptShiftSpan;
import uk.co.cylavik.calc.engine.NumberFormat;
import uk.co.cylavik.calc.engine.NumberFormatter;
import uk.co.cylavik.calc.Calculator;
import uk.co.cylavik.calc.DisplayMode;
import uk.co.cylavik.calc.xml.Constant;
import uk.co.cylavik.calc.xml.Unit;

public class ItemFormatter {
	public static SpannableString formatNumber(NumberFormatter number, NumberFormat format) {
		StringBuilder raw = new StringBuilder();
		// apply returns false when the number does not fit the format; such text is greyed out and
		// gets no exponent or fraction styling.
		boolean overflow = !number.apply(raw, format);
		int expIx = raw.indexOf("e");
		int expEnd = -1;
		int slashIx = raw.indexOf("/");
		int secondSlashIx = raw.indexOf("/", slashIx + 1);

		// The "e" becomes "x" followed by radix. For "1.5e3" with radix 10 this
		// gives "1.5x103": "x10" is shrunk and the "3" is raised.
		if (!overflow && expIx >= 0) {
			String digits = Integer.toString(format.radix);
			raw.replace(expIx, expIx + 1, "x");
			raw.insert(expIx + 1, digits);
			expEnd = expIx + 1 + digits.length();
		}

		SpannableString text = new SpannableString(raw);
		if (overflow) {
			text.setSpan(new ForegroundColorSpan(0xFF808080), 0, text.length(), 0);
		} else if (expIx >= 0) {
			text.setSpan(new RelativeSizeSpan(0.8f), expIx, expEnd, 0);
			text.setSpan(new SuperscriptShiftSpan(), expEnd, text.length(), 0);
		} else if (secondSlashIx >= 0) {
			text.setSpan(new HiddenSpan(), slashIx, slashIx + 1, 0);
			text.setSpan(new SuperscriptShiftSpan(), slashIx + 1, secondSlashIx, 0);
			text.setSpan(new SubscriptShiftSpan(), secondSlashIx + 1, text.length(), 0);
		} else if (slashIx >= 0) {
			// A leading minus sign stays on the baseline, so in "-2/3" only "2" is raised and "3"
			// is lowered.
			int sign = text.charAt(0) == '-' ? 1 : 0;
			text.setSpan(new SuperscriptShiftSpan(), sign, slashIx, 0);
			text.setSpan(new SubscriptShiftSpan(), slashIx + 1, text.length(), 0);
		}
		return text;
	}

	public static CharSequence formatUnitSymbol(Unit unit) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		appendMarkup(text, unit.symbol);
		return text;
	}

	public static CharSequence formatConstantSymbol(Constant constant) {
		SpannableStringBuilder text = new SpannableStringBuilder();
		appendMarkup(text, constant.symbol);
		text.setSpan(new StyleSpan(Typeface.ITALIC), 0, text.length(), 0);
		text.append(' ');
		return text;
	}

	public static CharSequence formatConstantEntry(Constant constant, NumberFormat format) {
		SpannableStringBuilder text = new SpannableStringBuilder();

		text.append(constant.name);
		text.append("\n");

		int valueIx = text.length();
		text.append(formatNumber(constant.value, format));
		// SPAN_EXCLUSIVE_EXCLUSIVE keeps the value's size and colour spans from spreading over the
		// units appended after it.
		text.setSpan(new RelativeSizeSpan(0.8f), valueIx, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		text.setSpan(new ForegroundColorSpan(0xFFFFC000), valueIx, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Units are appended only when non-empty, shrunk and shown in grey.
		if (constant.units.length() > 0) {
			text.append(" ");
			int unitIx = text.length();
			appendMarkup(text, constant.units);
			text.setSpan(new RelativeSizeSpan(0.8f), unitIx, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			text.setSpan(new ForegroundColorSpan(0xFFC0C0C0), unitIx, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return text;
	}

	/**
	 * Copies item into text with the markup applied: text between ^ marks is raised and text
	 * between ~ marks is lowered, with the marks removed, so "m^2^" becomes "m2" with a raised 2.
	 * Each outermost parenthesised group, parentheses included, is shrunk to 70 percent.
	 */
	public static void appendMarkup(SpannableStringBuilder text, String item) {
		int charIx = 0;
		int markupIx = -1;
		int markupDepth = 0;
		int length = item.length();
		while (charIx < length) {
			int endIx;
			char markupChar;
			switch (item.charAt(charIx)) {
			case '(':
				if (markupDepth == 0) {
					markupIx = text.length();
				}
				++markupDepth;
				text.append('(');
				break;
			case ')':
				text.append(')');
				// An unmatched closing parenthesis is kept as text and the depth is clamped back
				// to zero; an opening parenthesis that is never closed gets no size span.
				if (--markupDepth == 0) {
					text.setSpan(new RelativeSizeSpan(0.7f), markupIx, text.length(), 0);
				} else if (markupDepth < 0) {
					markupDepth = 0;
				}
				break;
			case '^':
			case '~':
				markupChar = item.charAt(charIx);
				endIx = item.indexOf(markupChar, charIx + 1);
				// indexOf returns -1 when there is no closing marker, which fails this test.
				if (endIx > charIx) {
					int span = text.length();
					text.append(item.substring(charIx + 1, endIx));
					// Jumping to the closing marker lets the increment below step past it.
					charIx = endIx;
					if (markupChar == '^') {
						text.setSpan(new SuperscriptShiftSpan(), span, text.length(), 0);
					} else {
						text.setSpan(new SubscriptShiftSpan(), span, text.length(), 0);
					}
					break;
				}
				// a marker without its closing partner is dropped
				break;
			default:
				text.append(item.charAt(charIx));
			}
			++charIx;
		}
	}

	public static NumberFormat createStdFormat(Calculator calculation) {
		NumberFormat result = calculation.getSnapshot();
		// Trailing point, leading-zero exponent and notation are overridden, so list values use
		// standard notation whatever the snapshot held.
		result.trailingPoint = false;
		result.leadingZeroExponent = false;
		result.notation = DisplayMode.STD;
		// Decimal places are one less than the display digits: 10 display digits give 9.
		result.decimalPlaces = calculation.getDisplayDigits() - 1;
		return result;
	}
}
