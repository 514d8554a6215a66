/*
 * Defines the operations a numeric mode must or may provide and holds the radix that every mode
 * reads and writes in. Subclasses must supply parsing, coercion, the constants zero and one, and
 * the core arithmetic. Every other operation defaults to SpecialValue.UNDEFINED, so a mode
 * supports it only by overriding it. FixedContext overrides the bitwise, shift and rotate
 * operations but not the logarithmic or trigonometric ones, so those give UNDEFINED in fixed mode.
 */
package uk.co.cylavik.calc.engine;

import uk.co.cylavik.angle.CalcReal;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.angle.SpecialValue;

/**
 * Interprets {@link CalcValue} instances within a specific numeric mode.
 *
 * <p>Contexts parse, coerce, normalize and operate on values. Operations a
 * context does not support return {@link SpecialValue#UNDEFINED}.
 */
public abstract class NumericContext {
	/**
	 * Radix used for parsing and for the conversions in normalize and toReal; it is fixed at
	 * construction.
	 */
	public final int radix;

	protected NumericContext(int radix) {
		this.radix = radix;
	}

	/**
	 * Turns entered text into a value in this context's radix; FixedContext reports bad text as a
	 * SpecialValue rather than throwing.
	 */
	public abstract CalcValue parse(String text);

	/**
	 * Brings a value into this context's representation; FixedContext, for example, rounds it and
	 * range-checks it.
	 */
	public abstract CalcValue coerce(CalcValue value);

	/**
	 * Special values and fractions pass through untouched. Any other value goes through toRadix,
	 * toFraction and asInteger at this context's radix. If any step throws ArithmeticException
	 * the original value is returned, so normalize never produces an error value itself.
	 */
	public CalcValue normalize(CalcValue value) {
		if (value instanceof SpecialValue || value instanceof Fraction) {
			return value;
		}
		try {
			return value.toRadix(radix)
				.toFraction()
				.asInteger(radix);
		} catch (ArithmeticException ex) {
			return value;
		}
	}

	/**
	 * Unlike normalize, this does not catch ArithmeticException, so a failing conversion reaches
	 * the caller.
	 */
	public CalcReal toReal(CalcValue value) {
		return value.toRadix(radix);
	}

	public abstract CalcValue zero();

	public abstract CalcValue one();

	/**
	 * Constants that have no representation in a mode default to UNDEFINED.
	 */
	public CalcValue pi() {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue euler() {
		return SpecialValue.UNDEFINED;
	}

	public abstract CalcValue negate(CalcValue value);

	public abstract CalcValue add(CalcValue a, CalcValue b);

	public abstract CalcValue subtract(CalcValue a, CalcValue b);

	public abstract CalcValue multiply(CalcValue a, CalcValue b);

	public abstract CalcValue divide(CalcValue a, CalcValue b);

	public abstract CalcValue reciprocal(CalcValue value);

	public abstract CalcValue modulo(CalcValue a, CalcValue b);

	public abstract CalcValue square(CalcValue value);

	public abstract CalcValue pow(CalcValue a, CalcValue b);

	public abstract CalcValue sqrt(CalcValue value);

	public abstract CalcValue root(CalcValue a, CalcValue b);

	public abstract CalcValue cube(CalcValue value);

	public abstract CalcValue cbrt(CalcValue value);

	/**
	 * Logarithmic and exponential functions are unsupported unless a subclass overrides them.
	 */
	public CalcValue ln(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue log10(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue exp(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue pow10(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	/**
	 * Angle conversion and the trigonometric functions below take the AngleMode that the argument
	 * or result is measured in.
	 */
	public CalcValue convertAngle(CalcValue value, AngleMode from, AngleMode to) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue sin(CalcValue value, AngleMode angleMode) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue cos(CalcValue value, AngleMode angleMode) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue tan(CalcValue value, AngleMode angleMode) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue asin(CalcValue value, AngleMode angleMode) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue acos(CalcValue value, AngleMode angleMode) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue atan(CalcValue value, AngleMode angleMode) {
		return SpecialValue.UNDEFINED;
	}

	/**
	 * Hyperbolic functions take no angle mode.
	 */
	public CalcValue sinh(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue cosh(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue tanh(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue asinh(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue acosh(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue atanh(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	/**
	 * Subclasses are not required to override abs; a mode that does not override it yields
	 * UNDEFINED even for ordinary numbers.
	 */
	public CalcValue abs(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	/**
	 * Factorial and the counting functions also default to UNDEFINED.
	 */
	public CalcValue factorial(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue permutations(CalcValue n, CalcValue r) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue combinations(CalcValue n, CalcValue r) {
		return SpecialValue.UNDEFINED;
	}

	/**
	 * Bitwise operations default to UNDEFINED, so only modes that override them, such as
	 * FixedContext, support them.
	 */
	public CalcValue bitNot(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue bitAnd(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue bitNand(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue bitOr(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue bitXor(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue bitNor(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue bitXnor(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	/**
	 * The shift amount arrives as a second CalcValue; the base class has no width, so any width
	 * comes from the overriding subclass.
	 */
	public CalcValue shiftLeft(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue shiftRight(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue shiftRightUnsigned(CalcValue a, CalcValue b) {
		return SpecialValue.UNDEFINED;
	}

	/**
	 * Rotations take no count; FixedContext rotates by one position.
	 */
	public CalcValue rotateLeft(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}

	public CalcValue rotateRight(CalcValue value) {
		return SpecialValue.UNDEFINED;
	}
}
