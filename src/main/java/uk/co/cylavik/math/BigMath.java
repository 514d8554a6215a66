package uk.co.cylavik.math;

import java.math.BigInteger;
import java.util.Locale;
import java.util.Stack;

/**
 * Arbitrary precision mathematical functions for BigFloat values of a single
 * radix. Values are computed to the precision of the radix context using
 * Taylor and similar series expansions.
 * <p>
 * Instances are cached per thread and per radix. Trigonometric arguments are
 * reduced modulo two Pi; arguments with a magnitude of 10^9 or more are
 * rejected with an exception.
 */
public class BigMath {

	/** Maximum denominator used when converting a value to a fraction. */
	private static final int MAX_DENOMINATOR = 99999;

	/* Per-thread cache of instances, indexed by radix. */
	private static final ThreadLocal<BigMath[]> RADIX_CACHE = new ScratchArrays();

	/* The series coefficients for SINH. */
	private static final int[] SINH_SERIES = { 1, 6, 1, 120, 1, 5040, 1, 362880 };
	/* The series coefficients for TANH. */
	private static final int[] TANH_SERIES = { -1, 3, 2, 15, -17, 315, 62, 2835 };
	/* The series coefficients for ASINH. */
	private static final int[] ASINH_SERIES = { -1, 6, 3, 40, -5, 112, 35, 1152 };
	/* The series coefficients for ATANH. */
	private static final int[] ATANH_SERIES = { 1, 3, 1, 5, 1, 7, 1, 9 };

	private BigFloat ln10Cache;
	private BigInteger radixPowerCache = null;

	/* Store the free list so it is ready for the next request. */
	private final Stack<BigFloat> freeList = new Stack<BigFloat>();

	/* A count of BigFloats currently borrowed from the free list. */
	private int liveCount = 0;

	/* The context information for the current radix. */
	private final Radix context;

	/** A value of zero in this radix. */
	public final BigFloat ZERO;

	/** A value of one in this radix. */
	public final BigFloat ONE;

	/** A value of two in this radix. */
	public final BigFloat TWO;

	/** A value of ten in this radix. */
	public final BigFloat TEN;

	/** The radix itself as a value in this radix. */
	public final BigFloat radixValue;

	/* Values below this are not reduced before the exponential series. */
	private final BigFloat SERIES_SMALL_BOUND;
	/* The lowest bound for the series calculation of the natural logarithm. */
	private final BigFloat LOG_LOWER_BOUND;
	/* The highest bound for the series calculation of the natural logarithm. */
	private final BigFloat LOG_UPPER_BOUND;
	/* Values up to this use the short hyperbolic power series. */
	private final BigFloat SERIES_LIMIT;
	/* Above this the arc tangent argument is transformed before the series is used. */
	private final BigFloat SQRT2_BOUND;
	/* The magnitude at or above which trigonometric arguments are rejected. */
	private final BigFloat ANGLE_LIMIT;
	/** The integer argument at or above which the exponential function overflows. */
	private final int EXP_LIMIT;
	/** The exponent above which x*x+1 is taken as x*x in asinh and acosh. */
	private final int ASINH_LIMIT;
	/** The word exponent beyond which integer powers overflow. */
	private final int POWER_LIMIT;

	/** A constant value of π in this radix. */
	private final BigFloat PI;

	/** A constant value of 2π in this radix. */
	private final BigFloat TWO_PI;
	/** A constant value of π/2 in this radix. */
	private final BigFloat HALF_PI;
	/** A constant value of π/4 in this radix. */
	private final BigFloat QUARTER_PI;

	/** 
	 * Returns the cached instance for the given radix, creating it when needed.
	 * @param radix A radix in the range 2..36
	 */
	public static BigMath getInstance( final int radix ) {
		// The check also runs before the radix is used as an index into the per-thread cache.
		if ( radix < 2 || radix > Radix.MAX_RADIX ) {
			throw new IllegalArgumentException( "Radix out of range" );
		}
		// Instances come from a per-thread array, so the free list and lazy caches are used only
		// by the creating thread unless a caller hands the instance on.
		final BigMath[] cache = RADIX_CACHE.get();
		BigMath instance = cache[radix];
		if ( instance == null ) {
			cache[radix] = instance = new BigMath( radix );
		}
		return instance;
	}

	/** Clear the cache of instances. */
	static void clearCache() {
		// Only the calling thread's cache is cleared.
		final BigMath[] math = RADIX_CACHE.get();
		for (int i=0; i<math.length; i++ ) {
			math[i] = null;
		}
	}

	/** 
	 * Private per-instance constructor to restrict radix to 2..36.
	 * @param radix
	 */
	private BigMath( final int radix ) {
		this.context = Radix.forRadix( radix );
		// The constants are frozen because methods such as add and pow return them directly as
		// results.
		this.ZERO = new BigFloat( 0, context ).freeze();
		this.ONE = new BigFloat( 1, context ).freeze();
		this.TWO = new BigFloat( 2, context ).freeze();
		this.TEN = new BigFloat( 10, context ).freeze();

		this.radixValue = new BigFloat( radix, context ).freeze();

		this.SERIES_SMALL_BOUND = new BigFloat( 1, context ).divideByInt( 128 ).freeze();
		this.LOG_LOWER_BOUND = new BigFloat( 999, context ).divideByInt( 1000 ).freeze();
		this.LOG_UPPER_BOUND = new BigFloat( 1001, context ).divideByInt( 1000 ).freeze();
		this.SERIES_LIMIT = new BigFloat( 1, context ).divideByInt( 1000000 ).freeze();
		this.SQRT2_BOUND = new BigFloat( 41421, context ).divideByInt( 100000 ).freeze();

		this.ANGLE_LIMIT = new BigFloat( 1000000000, context ).freeze();

		// ln(radix^1000) with a little headroom.
		this.EXP_LIMIT = (int)( Math.log( context.radix ) * 1000 ) + 2;

		// For group 3, ASINH_LIMIT is 18 and POWER_LIMIT is 1998/3 + 2 = 668.
		this.ASINH_LIMIT = 6 * context.group;
		this.POWER_LIMIT = 1998 / context.group + 2;

		this.PI = new BigFloat( NumberConstants.PI_BY_RADIX[radix], context ).freeze();
		this.TWO_PI = new BigFloat( PI ).multiplyByInt( 2 ).freeze();
		this.HALF_PI = new BigFloat( PI ).divideByInt( 2 ).freeze();
		this.QUARTER_PI = new BigFloat( PI ).divideByInt( 4 ).freeze();
	}

	@Override
	public boolean equals( final Object obj ) {
		// Instances are equal when they share a radix, consistent with hashCode returning the
		// radix.
		boolean equals = true;
		if ( this != obj ) {
			if ( obj instanceof BigMath ) {
				equals = ( this.context.radix == ( (BigMath)obj ).context.radix );
			} else {
				equals = false;
			}
		}
		return equals;
	}

	@Override
	public int hashCode() {
		return context.radix;
	}

	@Override
	public String toString() {
		return "BigMath: radix " + radix();
	}

	/**
	 * Returns the radix supported by this instance.
	 * 
	 * @return the radix
	 */
	public int radix() {
		return context.radix;
	}

	/* PRIMITIVE ARITHMETIC FUNCTIONS */

	/**
	 * @param x A finite BigFloat
	 * @return The negative of the argument.
	 */
	public BigFloat negate( final BigFloat x ) {
		return new BigFloat( x ).negate().freeze();
	}

	/**
	 * @param x A finite BigFloat
	 * @param y A finite BigFloat
	 * @return The sum of two input arguments.
	 */
	public BigFloat add( final BigFloat x, final BigFloat y ) {
		final BigFloat result = new BigFloat( x ).add( y ).normalize();
		// Results that cancel down far below the larger argument are treated as zero.
		final int max = Math.max( x.getExponent(), y.getExponent() );
		// Example: with context.reliableDigits r, operands of exponent 5 whose sum has exponent 5 - r
		// or lower give the shared ZERO.
		return ( ( result.getExponent() <= max - context.reliableDigits ) ? ZERO : result );
	}

	/**
	 * @param x A finite BigFloat
	 * @param y A finite BigFloat
	 * @return The difference between the two input arguments.
	 */
	public BigFloat subtract( final BigFloat x, final BigFloat y ) {
		BigFloat result = new BigFloat( x ).subtract( y ).normalize();
		// Results that cancel down far below the larger argument are treated as zero.
		final int max = Math.max( x.getExponent(), y.getExponent() );
		return ( ( result.getExponent() <= max - context.reliableDigits ) ? ZERO : result );
	}

	/**
	 * @param x A finite BigFloat
	 * @param y A finite BigFloat
	 * @return The product of two input arguments.
	 */
	public BigFloat multiply( final BigFloat x, final BigFloat y ) {
		return new BigFloat( x ).multiply( y ).normalize();
	}

	/**
	 * @param x A finite BigFloat
	 * @param y An integer value.
	 * @return The product by the integer of the BigFloat argument.
	 */
	public BigFloat multiplyByInt( final BigFloat x, final int y ) {
		return new BigFloat( x ).multiplyByInt( y ).normalize();
	}

	/**
	 * @param x A finite BigFloat
	 * @param y A finite BigFloat
	 * @return The quotient of two input arguments.
	 */
	public BigFloat divide( final BigFloat x, final BigFloat y ) {
		return new BigFloat( x ).divide( y ).normalize();
	}

	/**
	 * @param x A finite BigFloat
	 * @param y An integer value.
	 * @return The quotient of the BigFloat argument by the integer.
	 */
	public BigFloat divideByInt( final BigFloat x, final int y ) {
		return new BigFloat( x ).divideByInt( y ).normalize();
	}

	/** 
	 * Calculate the modulo operator and return the result.
	 * @see BigFloat#divideWithRemainder(BigFloat, BigFloat, boolean)
	 * @param x A finite BigFloat
	 * @param y A finite BigFloat divisor.
	 * @return The remainder, carrying the sign of the divisor.
	 */
	public BigFloat mod( final BigFloat x, final BigFloat y ) {
		if ( x.getExponent() - y.getExponent() >= context.reliableDigits ) {
			throw new ArithmeticException( "Mod out of range" );
		}
		final BigFloat remainder = new BigFloat( context );

		final BigFloat temp = borrow();
		// try/finally returns the pooled value even when the division throws.
		try {
			temp.copyFrom( x ).divideWithRemainder( y, remainder, true );
		} finally {
			release( temp );
		}
		// If the signs of the remainder and the divisor differ, add the divisor so they match.
		if ( y.getSign() * remainder.getSign() < 0 ) {
			// Example: a remainder of -1 with divisor 3 becomes 2, matching the sign of the
			// divisor.
			remainder.add( y );
		}
		return remainder.normalize();
	}

	/* MATHEMATICAL AND SCIENTIFIC FUNCTION */

	/**
	 * @param x A finite BigFloat
	 * @param n The integer power.
	 * @return The argument raised to the integer power.
	 */
	public BigFloat powInt( final BigFloat x, final int n ) {
		final BigFloat result = new BigFloat( x );
		powIntInPlace( result, n );
		return result.normalize();
	}

	/**
	 * Return a value raised to the given power.
	 * 
	 * 0^0 throws an exception, 0^k is zero for positive k and throws for
	 * negative k, and any non-zero value to the power zero is one.
	 * A negative base is only allowed with a whole power or with a power
	 * that is a fraction with an odd denominator.
	 * 
	 * @param x The base.
	 * @param y The power.
	 * @return The base x raised to the power y.
	 */
	public BigFloat pow( final BigFloat x, final BigFloat y ) {
		boolean reflect = true;
		final BigFloat result;
		if ( x.getSign() == 0 ) {
			if ( y.getSign() == 0 ) {
				throw new ArithmeticException( "Zero to power zero" );
			} else if ( y.getSign() < 0 ) {
				// Actually negative infinity.
				throw new ArithmeticException( "Division by zero" );
			} else {
				// Zero to a positive power
				result = ZERO;
			}
		} else if ( y.getSign() == 0 ) {
			// Anything to the power zero.
			result = ONE;
		} else {
			final BigFloat xPow = new BigFloat( x );
			// Powers that fit an int, negative ones included, use repeated squaring, which handles
			// a negative base without logarithms.
			if ( y.fitsInt() ) {
				// Integer powers use repeated squaring.
				powIntInPlace( xPow, y.intValue() );
			} else {
				// Work on the magnitude of a negative base and restore the sign afterwards.
				if ( xPow.getSign() < 0 ) {
					xPow.abs();
					if ( y.isWhole() ) {
						// For whole powers too large for an int, an odd power keeps the negative
						// sign of the base.
						reflect = y.toBigInteger().testBit( 0 );
					} else {
						// The power is matched to a fraction with a denominator up to
						// MAX_DENOMINATOR; when none is found, the conversion throws.
						final long[] f = toRationalApprox( y, MAX_DENOMINATOR );

						final long numerator = f[0];
						final long denominator = f[1];
						// An even denominator would need an even root of a negative number.
						// Example: (-8)^(1/3) gives {1, 3}, whose numerator is odd, so the result
						// is -2; (-8)^(2/3) gives {2, 3} and the result is 4.
						if ( ( denominator & 1L ) == 0 ) {
							throw new ArithmeticException( "Complex root." );
						} else {
							if ( ( numerator & 1L ) == 0 ) {
								reflect = false;
							}
						}
					}

				} else {
					// A positive base never changes sign.
					reflect = false;
				}

				// x^y = exp( y * ln(x) )
				final BigFloat temp = borrow();
				try {
					lnInPlace( xPow, temp );
					temp.multiply( y );
					expInPlace( temp, xPow );
				} finally {
					release( temp );
				}

				if ( reflect ) {
					xPow.negate();
				}
			}
			result = xPow.normalize();
		}
		return result;
	}

	/** 
	 * Returns e raised to the power of the argument accurate to precision of instance.
	 * 
	 * @param x A finite BigFloat
	 * @return Returns e raised to the given power
	 */
	public BigFloat exp( final BigFloat x ) {
		final BigFloat result = new BigFloat( context );
		expInPlace( x, result );
		return result.normalize();
	}

	/** 
	 * Returns the natural log of the given value to base e, accurate to precision of instance.
	 * 		  
	 * @param x A finite BigFloat
	 * @return Returns the natural logarithm of the given value
	 */
	public BigFloat ln( final BigFloat x ) {
		final BigFloat out = new BigFloat( context );
		lnInPlace( x, out );
		return out.normalize();
	}

	/** 
	 * Returns the common log of the given value, accurate to precision of instance.
	 * 		  
	 * @param x A finite BigFloat
	 * @return The common log of the argument, accurate to the BigFloat precision.
	 */
	public BigFloat log10( final BigFloat x ) {
		// Defer creation until first needed.
		if ( ln10Cache == null ) {
			// ln 10 is computed once per instance and frozen.
			this.ln10Cache = new BigFloat( context );
			lnInPlace( TEN, ln10Cache );
			ln10Cache.freeze();
		}
		final BigFloat out = new BigFloat( context );
		lnInPlace( x, out );
		out.divide( ln10Cache );
		return out.normalize();
	}

	/** 
	 * @return The value of PI accurate to the precision of this instance.
	 */
	public BigFloat pi() {
		return PI;
	}

	/* TRIGONOMETRIC FUNCTIONS */

	/**
	 * @param x An angle in radians with a magnitude below 10^9.
	 * @return The sine of the argument, accurate to the precision of this 
	 *         instance.
	 */
	public BigFloat sin( final BigFloat x ) {
		if ( x.compareMagnitude( ANGLE_LIMIT ) >= 0 ) {
			throw new ArithmeticException( "Angle out of range" );
		}
		final BigFloat out = new BigFloat( context );
		final BigFloat angle = borrow();

		angle.copyFrom( x );
		reduceAngle( angle );

		sinKernel( angle, out );

		// A result this far below the argument is indistinguishable from zero.
		if ( x.getExponent() - out.getExponent() >= context.precision - 1 ) {
			// Example: with precision 20 and an argument of exponent 5, any sine of exponent -14
			// or below is zeroed; this happens near multiples of π.
			out.setLong( 0 );
		}
		release( angle );

		return out.normalize();
	}

	/**
	 * @param x An angle in radians with a magnitude below 10^9.
	 * @return The cosine of the argument, accurate to the precision of this 
	 *         instance.
	 */
	public BigFloat cos( final BigFloat x ) {
		if ( x.compareMagnitude( ANGLE_LIMIT ) >= 0 ) {
			throw new ArithmeticException( "Angle out of range" );
		}
		final BigFloat out = new BigFloat( context );
		final BigFloat angle = borrow();

		angle.copyFrom( x );
		reduceAngle( angle );

		cosKernel( angle, out );

		// A result this small is indistinguishable from zero.
		if ( out.getExponent() <= -( context.precision - 1 ) ) {
			out.setLong( 0 );
		}

		release( angle );

		return out.normalize();
	}

	/**
	 * @param x An angle in radians with a magnitude below 10^9.
	 * @return The tangent of the argument, accurate to the precision of this 
	 *         instance.
	 */
	public BigFloat tan( final BigFloat x ) {
		if ( x.compareMagnitude( ANGLE_LIMIT ) >= 0 ) {
			throw new ArithmeticException( "Angle out of range" );
		}
		final BigFloat out = new BigFloat( context );
		final BigFloat angle = borrow();
		final BigFloat angleCopy = borrow();
		final BigFloat cos = borrow();
		try {
			angle.copyFrom( x );
			reduceAngle( angle );

			angleCopy.copyFrom( angle );
			sinKernel( angleCopy, out );
			if ( out.getSign() == 0 ) {
				// Returning from inside the try still runs the releases in finally.
				return ZERO;
			}

			// A sine this far below the argument is indistinguishable from zero.
			if ( x.getExponent() - out.getExponent() >= context.precision - 1 ) {
				return ZERO;
			}

			angleCopy.copyFrom( angle );
			cosKernel( angleCopy, cos );

			if ( cos.getExponent() <= -( context.precision - 1 ) ) {
				cos.setLong( 0 );
			}
			out.divide( cos );

		} finally {
			release( angleCopy );
			release( angle );
			release( cos );
		}

		return out.normalize();
	}

	/**
	 * @param x Must be in range +/- One.
	 * @return The arc sine of the argument, in the range 
	 *         +/- 0.5 PI accurate to the precision of this instance.
	 */
	public BigFloat asin( final BigFloat x ) {
		final BigFloat out;
		if ( x.getSign() == 0 ) {
			out = ZERO;
		} else {
			// Allow +/-1, which gives +/- Pi/2
			if ( x.compareMagnitude( ONE ) > 0 ) {
				throw new ArithmeticException( "Input out of range in asin(x)" );
			}

			final BigFloat result = new BigFloat( context );
			final BigFloat magnitude = borrow();
			final BigFloat temp = borrow();

			// Restore proper sign after work done on absolute value.
			final boolean negative = x.getSign() < 0;
			magnitude.copyFrom( x ).abs();

			// |x| = 1 is handled directly because 1 - x*x is zero and the quotient below would
			// divide by it.
			if ( magnitude.compareSigned( ONE ) == 0 ) {
				result.copyFrom( HALF_PI );
			} else {
				// asin(x) = atan( x / sqrt(-x*x + 1)) 
				temp.copyFrom( magnitude ).multiply( magnitude ).subtract( ONE ).negate();
				sqrtInPlace( temp );
				magnitude.divide( temp );

				atanKernel( magnitude, result );
			}
			if ( negative ) {
				result.negate();
			}

			release( magnitude );
			release( temp );
			out = result.normalize();
		}
		return out;
	}

	/**
	 * Calculate the arc cosine of a value.
	 * @param x Must be in range +/- One.
	 * @return The arc cosine of the argument, in the range 
	 *         0 to PI radians accurate to the precision of this instance.
	 */
	public BigFloat acos( final BigFloat x ) {
		if ( x.compareMagnitude( ONE ) > 0 ) {
			throw new ArithmeticException( "Input out of range in acos(x)" );
		}
		final BigFloat out = new BigFloat( context );
		final BigFloat input = borrow();
		final BigFloat temp = borrow();

		// acos(0) is set directly because the formula below would divide by zero.
		if ( x.getSign() == 0 ) {
			// acos(0) = PI/2
			out.copyFrom( HALF_PI );
		} else {
			final boolean negative = x.getSign() < 0;
			input.copyFrom( x ).abs();

			// Combined with the negation below, -1 gives π - 0 = π.
			if ( input.compareSigned( ONE ) == 0 ) {
				// acos(+/-1) = 0 or PI.
				out.setLong( 0 );
			} else {
				// acos(a) = atan( sqrt(1 - a*a) / a ) for positive a
				temp.copyFrom( input ).multiply( input ).subtract( ONE ).negate();
				sqrtInPlace( temp );

				temp.divide( input );
				input.copyFrom( temp );
				atanKernel( input, out );
			}

			if ( negative ) {
				// acos(-a) = PI - acos(a)
				out.subtract( PI ).negate();
			}
		}

		release( input );
		release( temp );

		return out.normalize();
	}

	/**
	 * Calculate atan() to the given precision.
	 * @return The arc tangent in the range 
	 *         +/- PI/2 radians.
	 */
	public BigFloat atan( final BigFloat x ) {
		final BigFloat out = new BigFloat( context );

		final BigFloat angle = borrow();

		angle.copyFrom( x );
		atanKernel( angle, out );

		release( angle );

		return out.normalize();
	}

	/* HYPERBOLIC FUNCTIONS */

	/**
	 * Returns the hyperbolic sine of a value to the given precision.
	 * 
	 * @param x A finite BigFloat
	 * @return The hyperbolic sine of the argument accurate to the precision of this 
	 *         instance.
	 */
	public BigFloat sinh( final BigFloat x ) {
		final BigFloat out;

		if ( x.getSign() == 0 ) {
			out = ZERO;
		} else {
			final BigFloat result = new BigFloat( context );
			final BigFloat y = borrow();
			final BigFloat yPow = borrow();
			try {
				// Restore proper sign after work done on absolute value.
				final boolean negative = x.getSign() < 0;
				y.copyFrom( x ).abs();
				// Small values use the power series, larger ones the exponential function.
				if ( y.compareSigned( SERIES_LIMIT ) <= 0 ) {
					taylorSeries( y, result, SINH_SERIES );
				} else {
					// sinh(x) = ( exp(x) - 1/exp(x) ) / 2
					expInPlace( y, yPow );
					result.copyFrom( yPow );
					reciprocalInPlace( yPow );
					result.subtract( yPow );
					result.divideByInt( 2 );
				}

				if ( negative ) {
					result.negate();
				}
			} finally {
				release( y );
				release( yPow );
			}
			out = result.normalize();
		}
		return out;
	}

	/**
	 * Returns the hyperbolic cosine of a value to the given precision.
	 * Range of results is [1.0, infinity).
	 * 
	 * @param x A finite BigFloat
	 * @return The hyperbolic cosine of the argument, accurate to the 
	 *         precision of this instance.
	 */
	public BigFloat cosh( final BigFloat x ) {
		final BigFloat out;
		if ( x.getSign() == 0 ) {
			out = ONE;
		} else {

			final BigFloat result = new BigFloat( context );
			final BigFloat y = borrow();
			final BigFloat yPow = borrow();
			try {
				// cosh(x) = ( exp(|x|) + 1/exp(|x|) ) / 2
				y.copyFrom( x ).abs();
				expInPlace( y, yPow );
				result.copyFrom( yPow );
				reciprocalInPlace( yPow );
				result.add( yPow );
				result.divideByInt( 2 );
			} finally {
				release( y );
				release( yPow );
			}
			out = result.normalize();
		}
		return out;
	}

	/**
	 * Returns the hyperbolic tangent of a value to the given
	 * precision. Range of results is -1 to +1.
	 * 
	 * @param x A finite BigFloat
	 * @return The hyperbolic tangent of the argument, 
	 *         accurate to the precision of this instance.
	 */
	public BigFloat tanh( final BigFloat x ) {
		final BigFloat out;
		if ( x.getSign() == 0 ) {
			out = ZERO;
		} else {
			final BigFloat result = new BigFloat( context );
			final BigFloat y = borrow();
			final BigFloat sum = borrow();

			// Restore proper sign after work done on absolute value.
			final boolean negative = x.getSign() < 0;
			y.copyFrom( x ).abs();

			if ( y.compareSigned( SERIES_LIMIT ) <= 0 ) {
				taylorSeries( y, result, TANH_SERIES );
			} else {
				// tanh(x) = (exp(2x) - 1)/(exp(2x) + 1);  
				y.multiplyByInt( 2 );
				try {
					expInPlace( y, result );
					sum.copyFrom( result ).add( ONE );
					result.subtract( ONE );
					result.divide( sum );
				} catch ( OverflowException e ) {
					// Overflow of exp(2x) means tanh equals one at this precision; the sign is
					// restored afterwards.
					result.setLong( 1 );
				}

			}

			if ( negative ) {
				result.negate();
			}

			release( y );
			release( sum );

			out = result.normalize();
		}

		return out;
	}

	/**
	 * Returns the inverse hyperbolic sine of a value to a given precision.
	 * 
	 * @param x A finite BigFloat
	 * @return arcsinh(x) = ln(x+sqrt(x*x+1))
	 */
	public BigFloat asinh( final BigFloat x ) {
		final BigFloat out;
		if ( x.getSign() == 0 ) {
			out = ZERO;
		} else {

			final BigFloat result = new BigFloat( context );
			final BigFloat y = borrow();
			final BigFloat sum = borrow();

			// Restore proper sign after work done on absolute value.
			final boolean negative = x.getSign() < 0;
			y.copyFrom( x ).abs();

			if ( y.compareSigned( SERIES_LIMIT ) <= 0 ) {
				taylorSeries( y, result, ASINH_SERIES );
			} else {
				// sign( X ) * ln ( |X| + sqrt(X*X+1) )	
				// For large values sqrt(X*X+1) is taken as X.
				if ( y.getExponent() <= ASINH_LIMIT ) {
					sum.copyFrom( y ).multiply( y ).add( ONE );
					sqrtInPlace( sum );
				} else {
					sum.copyFrom( y );
				}
				sum.add( y );
				lnInPlace( sum, result );
			}

			if ( negative ) {
				result.negate();
			}

			release( y );
			release( sum );
			out = result.normalize();
		}
		return out;
	}

	/** 
	 * Calculates the arc hyperbolic cosine of the given value.
	 * 
	 * @param x A finite BigFloat of at least one
	 * @return The non-negative arc hyperbolic cosine of the argument.
	 */
	public BigFloat acosh( final BigFloat x ) {
		// acosh(x) = log(x + sqrt(x*x-1))
		if ( x.compareSigned( ONE ) < 0 ) {
			// Its complex.
			throw new ArithmeticException( "Input out of range in acosh(x)" );
		}
		final BigFloat out = new BigFloat( context );
		final BigFloat temp = borrow();

		// x = 1 gives sqrt(0) = 0 and ln(1) = 0.
		if ( x.getExponent() <= ASINH_LIMIT ) {
			temp.copyFrom( x ).multiply( x ).subtract( ONE );
			sqrtInPlace( temp );
		} else {
			// Numerically we cannot square these large numbers and later 
			// eliminate the additional 1.
			temp.copyFrom( x );
		}
		temp.add( x );
		lnInPlace( temp, out );

		release( temp );

		return out.normalize();
	}

	/**
	 * Calculates the arc hyperbolic tangent of the given value.
	 * Range of arguments is -1 to +1, exclusive.
	 * 
	 * @param x Must be in range +/- One.
	 * @return atanh(x) = ln( (1+x) / (1-x) ) / 2
	 */
	public BigFloat atanh( final BigFloat x ) {
		final BigFloat out;
		// ln( ( 1 + x ) / ( 1 - x ) ) / 2
		if ( x.getSign() == 0 ) {
			out = ZERO;
		} else if ( x.compareMagnitude( ONE ) >= 0 ) {
			throw new ArithmeticException( "Input out of range in atanh(x)" );
		} else {
			final BigFloat result = new BigFloat( context );
			final BigFloat y = borrow();
			final BigFloat temp = borrow();

			// Restore proper sign after work done on absolute value.
			final boolean negative = x.getSign() < 0;
			y.copyFrom( x ).abs();

			if ( y.compareSigned( SERIES_LIMIT ) <= 0 ) {
				taylorSeries( y, result, ATANH_SERIES );
			} else {
				// Example: y = 0.5 gives 1.5/0.5 = 3, and ln 3 / 2 ≈ 0.549.
				temp.setLong( 1 ).subtract( y );
				y.add( ONE ).divide( temp );
				lnInPlace( y, result );
				result.divideByInt( 2 );

			}

			if ( negative ) {
				result.negate();
			}

			release( y );
			release( temp );

			out = result.normalize();
		}
		return out;
	}

	/* UTILITY FUNCTIONS */ 

	/**
	 * Converts from the native radix representation to the given radix.
	 * 
	 * Conversion is limited to radix 2..36
	 * 
	 * @param in A finite BigFloat
	 * @param radix The radix to convert the value to.
	 * @return The converted number. This object is not modified.
	 */
	public BigFloat convertRadix( final BigFloat in, final int radix ) {
		final BigFloat out;
		if ( radix == in.getRadix() ) {
			if ( in.isMutable() ) {
				out = new BigFloat( in ).freeze();
			} else {
				// A frozen input of the same radix is returned as is; a mutable one is copied and
				// frozen.
				out = in;
			}
		} else if ( ( radix < 2 ) || ( radix > Radix.MAX_RADIX ) ) {
			throw new IllegalArgumentException( "Radix out of range" );
		} else if ( in.getSign() == 0 ) {
			out = new BigFloat( 0, radix );
		} else {
			final Radix radixContext = Radix.forRadix( radix );
			final BigFloat converted = new BigFloat( radixContext );
			final BigFloat power = borrow();
			final BigFloat temp = borrow();
			// Scale the value by a power of the target base so that its
			// significant digits lie in the integer part.
			final int exponent = -(int)Math.floor( ( in.getWordExponent() - 8 ) *
					Math.log( context.base ) / Math.log( radixContext.base ) );
			// The scale is a power of the target base, chosen from the word exponent less eight
			// and converted between bases through their logarithms. toBigInteger then drops the
			// fractional part.
			power.setLong( radixContext.base );
			powIntInPlace( power, exponent );
			temp.copyFrom( in ).multiply( power );

			// Upper-casing uses a fixed locale so that 'i' maps to 'I' under every default locale.
			converted.parse( temp.toBigInteger().toString( radix ).toUpperCase( Locale.US ) );
			// Undo the scaling in the new target base.
			converted.multiplyRadixPower( radixContext.group * -exponent );
			release( temp );
			release( power );
			out = converted.normalize();
		}
		return out;
	}

	/**
	 * Returns the value rounded to an integer value.
	 * 
	 * @param x A finite BigFloat
	 * @param mode The type of rounding required if the value is not already an integer.
	 * @return A BigFloat of the rounded value.
	 */
	public BigFloat round( final BigFloat x, final RoundingMode mode ) {
		return roundToPrecision( x, x.getExponent() + 1, mode );
	}

	/**
	 * Returns the value of the argument rounded to the given precision.
	 * 
	 * @param x A BigFloat argument to be rounded.
	 * @param precision The precision to which the argument is to be rounded.
	 * @param mode The type of rounding required.
	 * @return The rounded value.
	 */
	public BigFloat roundToPrecision( final BigFloat x, final int precision, final RoundingMode mode ) {
		final BigFloat rounded = new BigFloat( x );
		rounded.round( precision, mode );
		return rounded.normalize();
	}

	/**
	 * Approximates a value by a fraction using the continued fraction method.
	 * 
	 * @param x A BigFloat to be converted to a fraction
	 * @param maxDenominator The maximum denominator value for the returned fraction 
	 * @return An array of length 2 of {numerator,denominator}.
	 */
	public long[] toRationalApprox( final BigFloat x, final int maxDenominator ) {
		final long[] out;
		if ( x.getSign() == 0 ) {
			// Zero special case
			out = new long[] { 0, 1 };
		} else {
			// e is the integer part; if x lies within epsilon of it, {e, 1} is returned.
			long e = x.longValue();

			final BigFloat epsilon = borrow();
			final BigFloat error = borrow();
			final BigFloat denominatorValue = borrow();
			final BigFloat remainder = borrow();
			final BigFloat reciprocal = borrow();
			try {
				// Tolerance relative to the magnitude of x.
				epsilon.copyFrom( x ).multiplyRadixPower( -( context.reliableDigits - 1 ) );
				error.setLong( e ).subtract( x );
				if ( error.compareMagnitude( epsilon ) >= 0 ) {

					remainder.copyFrom( x );
					// Previous and current convergents.
					long prevNumerator = 1;
					long numerator = e;
					long prevDenominator = 0;
					long denominator = 1;
					// At most 100 terms are tried before giving up.
					for ( int count = 0; count < 100; ++count ) {
						// Next continued fraction term.
						error.setLong( e ).negate().add( remainder );
						reciprocal.setLong( 1 ).divide( error );
						e = reciprocal.longValue();
						// Convergent recurrence: h = e*h1 + h2 and k = e*k1 + k2, seeded with 1/0
						// and e/1. For 0.75 the terms are 0, 1 and 3, giving 1/1 and then 3/4.
						long n = prevNumerator + e * numerator;
						long d = prevDenominator + e * denominator;

						denominatorValue.setLong( d );
						error.setLong( n ).divide( denominatorValue ).subtract( x );
						if ( error.compareMagnitude( epsilon ) < 0 ) {
							// The sign moves to the numerator so the denominator is positive.
							if ( d < 0 ) {
								n = -n;
								d = -d;
							}
							// Only the first convergent within tolerance is checked; if its
							// denominator is too large, this throws rather than returning a
							// coarser fraction.
							if ( d > maxDenominator ) {
								throw new ArithmeticException( "Could not convert value to fraction" );
							}
							return new long[] { n, d };
						}
						remainder.copyFrom( reciprocal );
						prevDenominator = denominator;
						denominator = d;
						prevNumerator = numerator;
						numerator = n;
					}
					throw new ArithmeticException( "Could not convert value to fraction" );
				}
				out = new long[] { e, 1 };
			} finally {
				release( epsilon );
				release( error );
				release( denominatorValue );
				release( remainder );
				release( reciprocal );
			}
		}
		return out;
	}

	/** Return the power of the radix required by the factorial methods. */
	private BigInteger radixPower() {
		// radix^1000 is built once per instance on first use.
		if ( radixPowerCache == null ) {
			radixPowerCache = BigInteger.valueOf( context.radix ).pow( 1000 );
		}
		return radixPowerCache;
	}

	/**
	 * Calculate the factorial of the given argument.
	 * 
	 * @param x A BigFloat of which to calculate the factorial
	 * @return A BigFloat representing the factorial value
	 */
	public BigFloat factorial( final BigFloat x ) {
		if ( x.getSign() < 0 ) {
			throw new ArithmeticException( "Cannot compute factorial of negative number" );
		}
		if ( !x.isWhole() ) {
			throw new ArithmeticException( "Cannot compute factorial of non-integer" );
		}
		// The result is parsed from a string in this radix.
		return new BigFloat( ArithmeticUtils.factorial( x.toBigInteger(), radixPower() ).toString( context.radix ), context.radix );
	}

	/**
	 * Equivalent to the nPr function on a calculator. Returns the number of permutations
	 * of r members chosen from a set of x.
	 * 
	 * @param x The size of the set.
	 * @param r The number of members chosen from the set.
	 * @return the number of permutations.
	 */
	public BigFloat permutations( final BigFloat x, final BigFloat r ) {
		if ( !x.isWhole() || !r.isWhole() ) {
			throw new ArithmeticException( "Non-integer arguments for nPr" );
		}
		if ( r.getSign() < 0 || x.compareSigned( r ) < 0 ) {
			throw new ArithmeticException( "Illegal values for nPr" );
		}
		return new BigFloat( ArithmeticUtils.permutations( x.toBigInteger(), r.toBigInteger(), radixPower() ).toString( context.radix ), context.radix );

	}

	/**
	 * Equivalent to the nCr function on a calculator. Returns the number of combinations
	 * of r members chosen from a set of x.
	 * 
	 * @param x The size of the set.
	 * @param r The number of members chosen from the set.
	 * @return the number of unique combinations.
	 */
	public BigFloat combinations( final BigFloat x, final BigFloat r ) {
		if ( !x.isWhole() || !r.isWhole() ) {
			throw new ArithmeticException( "Non-integer arguments for nCr" );
		}
		if ( r.getSign() < 0 || x.compareSigned( r ) < 0 ) {
			throw new ArithmeticException( "Illegal values for nCr" );
		}

		return new BigFloat( ArithmeticUtils.combinations( x.toBigInteger(), r.toBigInteger(), radixPower() ).toString( context.radix ), context.radix );
	}

	/** Raises x to the integer power e in place. */
	private void powIntInPlace( final BigFloat x, int e ) { // OPBYREF
		boolean negative = true;

		// A zero base with a positive power falls through and leaves x as zero.
		if ( x.getSign() == 0 ) {
			if ( e == 0 ) {
				throw new ArithmeticException( "Zero to power zero" );
			} else if ( e < 0 ) {
				throw new ArithmeticException( "Division by zero" );
			}
			// Special cases.
		} else if ( e == 0 ) {
			// Anything to the zero power is simply +1.
			x.setLong( 1 );
		} else if ( e == 1 ) {
			// x^1 is x.
		} else {
			if ( e == Integer.MIN_VALUE ) {
				// The magnitude of Integer.MIN_VALUE cannot be represented as an int.
				throw new ArithmeticException( "Integer power out of range" );
			} else if ( e < 0 ) {
				negative = true;
				e = -e;
			} else {
				negative = false;
			}

			// Binary exponentiation by repeated squaring.
			final BigFloat sqrd = borrow();
			final BigFloat result = borrow();

			try {
				sqrd.copyFrom( x );
				result.copyFrom( ONE );

				int i = e;
				// Example e = 5 (binary 101): bit 0 multiplies in x, squaring gives x^2 then x^4,
				// and the top bit multiplies in x^4, giving x^5.
				while ( i > 0 ) {
					if ( ( i & 0x1 ) != 0 ) {
						result.multiply( sqrd );
						// The magnitude is checked after every multiply into the result. For a
						// negative power, a huge magnitude means the reciprocal underflows to
						// zero, and a tiny one means the reciprocal overflows; for a positive
						// power it is the other way round.
						if ( result.getWordExponent() > POWER_LIMIT ) {
							if ( negative ) {
								// The reciprocal underflows to zero.
								x.setLong( 0 );
								return;
							} else {
								throw new OverflowException( "Integer power overflow" );
							}
						} else if ( result.getWordExponent() < -POWER_LIMIT ) {
							if ( negative ) {
								throw new OverflowException( "Integer power overflow" );
							} else {
								x.setLong( 0 );
								return;
							}
						}
					}
					i >>= 1;
					// The last squaring is skipped because its result would never be used.
					if ( i != 0 ) {
						sqrd.multiply( sqrd );
					}
				}
				if ( negative ) {
					reciprocalInPlace( result );
				}
				x.copyFrom( result );
			} finally {
				release( sqrd );
				release( result );
			}
		}
	}

	/* Replaces the argument by its reciprocal. */
	private void reciprocalInPlace( final BigFloat x ) { // OPBYREF
		final BigFloat reciprocal = borrow();
		reciprocal.setLong( 1 ).divide( x );
		x.copyFrom( reciprocal );
		release( reciprocal );
	}

	/* Square root in place, computed as exp( ln(x) / 2 ). */
	private void sqrtInPlace( final BigFloat x ) { // OPBYREF
		// Zero is left unchanged because ln(0) would throw; negative input throws from lnInPlace.
		if ( x.getSign() != 0 ) {
			final BigFloat temp = borrow();
			lnInPlace( x, temp );
			temp.divideByInt( 2 );
			expInPlace( temp, x );
			release( temp );
		}
	}

	/* The natural exponential function; negative arguments use the reciprocal of exp(|x|). */
	private void expInPlace( final BigFloat x, final BigFloat out ) {

		if ( x.getSign() == 0 ) {
			// Anything to the zero power is simply one.
			out.setLong( 1 );

		} else if ( x.getSign() > 0 ) {
			out.copyFrom( x );
			expReduce( out );

		} else {
			// exp(-a) is 1/exp(a). When exp(a) overflows, the reciprocal underflows, so the result
			// is zero rather than an exception.
			try {
				out.copyFrom( x ).abs();
				expReduce( out );

				reciprocalInPlace( out );
			} catch ( OverflowException e ) {
				// The result underflows to zero.
				out.setLong( 0 );
			}
		}
	}

	/* Exponential of a positive value in place: reduce the argument, sum the series and raise to a power. */
	private void expReduce( final BigFloat x ) {
		// lastOrder must match the reduction applied below: 128 for the middle range, 256n for
		// large values and 1 when nothing is reduced.
		int lastOrder = 128;

		int xFloor;
		try {
			// A value too large for an int is reported as OverflowException, so callers that catch
			// overflow see both cases the same way.
			xFloor = x.intValue();
		} catch ( ArithmeticException e ) {
			// The value does not fit an int.
			throw new OverflowException( "Exponential function overflow" );
		}

		// EXP_LIMIT is int(ln(radix) * 1000) + 2, which is 2302 + 2 = 2304 for radix 10. Integer
		// parts at or above it overflow before any series work.
		if ( xFloor >= EXP_LIMIT ) {
			throw new OverflowException( "Exponential function overflow" );
		} else if ( xFloor >= 2 ) {
			// exp(x) = exp( ( (x - n)/n + 1 ) / 256 ) ^ (256 * n) with n the integer part of x
			final BigFloat temp = borrow().setLong( xFloor );
			// Reducing by n, the integer part, turns x into ((x - n)/n + 1)/256, which equals
			// x/(256n); the series result is then raised to 256n. For x = 5.5 and n = 5 this gives
			// 1.1/256 ≈ 0.0043, and 0.0043 * 1280 gives back 5.5. Since n ≤ x < n+1, the reduced
			// value stays below 1.5/256.
			x.subtract( temp ).divideByInt( xFloor ).add( ONE );
			release( temp );
			x.divideByInt( 256 );
			lastOrder = 256 * xFloor;

		} else if ( x.compareSigned( SERIES_SMALL_BOUND ) < 0 ) {
			// Small values need no reduction.
			lastOrder = 1;
		} else {
			// Values from 1/128 up to 2 are divided by 128 and the series result is raised to 128;
			// 1.5 becomes about 0.0117.
			x.divideByInt( 128 );
		}
		exponentialSeries( x );
		powIntInPlace( x, lastOrder );
	}

	/* Taylor series for the exponential function, in place. */
	private void exponentialSeries( final BigFloat x ) {
		final BigFloat y = borrow();
		final BigFloat sum = borrow();

		int i = 1;
		sum.copyFrom( ONE ).add( x );
		y.copyFrom( x );

		do {
			++i;
			y.multiply( x ).divideByInt( i );
			if ( y.isNegligibleAgainst( sum ) ) {
				break;
			}
			sum.add( y );
		} while ( true );

		x.copyFrom( sum );
		release( y );
		release( sum );
	}

	/* The natural log function, choosing the series near one and Newton-Raphson elsewhere. */
	private void lnInPlace( final BigFloat x, final BigFloat out ) { // OPBYREF
		if ( x.getSign() <= 0 ) {
			// ln(0) is -infinite and the log of a negative number is complex.
			throw new ArithmeticException( "Log of non-positive value" );
		} else {
			final int cmp = x.compareSigned( ONE );
			if ( cmp == 0 ) {
				out.copyFrom( ZERO );
			} else {
				final BigFloat temp = borrow();
				temp.copyFrom( x );
				// Between 0.999 and 1.001 each series term shrinks by about a factor of 1000;
				// elsewhere Newton's method is used.
				if ( x.compareSigned( LOG_LOWER_BOUND ) >= 0 && x.compareSigned( LOG_UPPER_BOUND ) <= 0 ) {
					lnSeries( temp, out );
				} else {
					// ln(x) = -ln(1/x) for x below one.
					if ( cmp < 0 ) {
						// Newton runs on values above one; below one it works on 1/x and negates
						// the result, e.g. ln(0.5) = -ln(2).
						reciprocalInPlace( temp );
					}
					lnNewton( temp, out );
					if ( cmp < 0 ) {
						out.negate();
					}
				}

				release( temp );
			}
		}
	}

	/* The Taylor series for ln(1 + y), used close to one. */
	private void lnSeries( final BigFloat y, final BigFloat out ) { // OPBYREF
		// y holds x on entry and becomes x - 1, so callers pass a scratch copy. The series
		// is y - y^2/2 + y^3/3 - ...
		y.subtract( ONE );
		out.copyFrom( y );

		final BigFloat term = borrow();
		final BigFloat power = borrow();
		power.copyFrom( y );
		term.copyFrom( y );
		int i = 2;
		// alternate starts false so that the y^2/2 term is subtracted.
		boolean alternate = false;
		do {
			power.multiply( y );
			term.copyFrom( power ).divideByInt( i );
			if ( term.isNegligibleAgainst( out ) ) {
				break;
			}
			if ( alternate ) {
				out.add( term );
			} else {
				out.subtract( term );
			}
			alternate = !alternate;
			++i;
		} while ( true );

		release( power );
		release( term );
	}

	/* The natural log via Newton-Raphson iteration on exp. */
	private void lnNewton( final BigFloat x, final BigFloat out ) { // OPBYREF
		final BigFloat result = borrow();
		final BigFloat previousDelta = borrow();
		final BigFloat delta = borrow();

		// The iteration starts from a double estimate. Each Newton step roughly doubles the
		// correct digits, and the cap of seven steps bounds the work.
		setFromDouble( out, x.log() );
		Logger.log( "\nLog: X=%s Estimate=%s", x, out );

		delta.setLong( 0 );
		int i = 0;
		while ( i < 7 ) {
			i++;
			expInPlace( out, result );
			previousDelta.copyFrom( delta );
			// Newton step for f(r) = exp(r) - x: r += x/exp(r) - 1.
			delta.copyFrom( x ).divide( result ).subtract( ONE );
			Logger.log( "Log: %d R=%s E=%s D=%s", i, out, result, delta );
			// Stop when the correction no longer shrinks.
			if ( i > 2 && delta.compareMagnitude( previousDelta ) >= 0 ) {
				// The correction that failed to shrink is not added.
				break;
			}
			out.add( delta );
		}
		if ( i == 7 ) {
			Logger.log( "Log iteration limit reached: %s (delta=%s)", x, delta );
		}
		release( result );
		release( delta );
		release( previousDelta );
	}

	/* Reduce the angle modulo 2π into the range -π to π. */
	private void reduceAngle( final BigFloat x ) { // OPBYREF
		final BigFloat quotient = borrow();
		// The remainder of dividing by 2π is written back into x; the quotient is discarded.
		quotient.copyFrom( x ).divideWithRemainder( TWO_PI, x, true );

		// Folds into -π..π; for example, 4 becomes 4 - 2π ≈ -2.283.
		if ( x.compareMagnitude( PI ) > 0 ) {
			if ( x.getSign() > 0 ) {
				x.subtract( TWO_PI );
			} else {
				x.add( TWO_PI );
			}
		}

		release( quotient );
	}

	/* Sine of a reduced angle, choosing between the sine and cosine series. */
	private void sinKernel( final BigFloat argument, final BigFloat out ) {
		final boolean negative = ( argument.getSign() < 0 ? true : false );
		argument.abs();

		// sin(x) = sin(PI - x)
		if ( argument.compareSigned( HALF_PI ) > 0 ) {
			// Example: 2.5 becomes π - 2.5 ≈ 0.642.
			argument.subtract( PI ).negate();
		}

		// sin(x) = cos(PI/2 - x)
		if ( argument.compareSigned( QUARTER_PI ) > 0 ) {
			// Example: 1.0 becomes π/2 - 1 ≈ 0.571, so every series argument is at most π/4 ≈
			// 0.785.
			argument.subtract( HALF_PI ).negate();
			cosSeries( argument, out );
		} else {
			sinSeries( argument, out );
		}

		if ( negative ) {
			out.negate();
		}
	}

	/* Cosine of a reduced angle, choosing between the sine and cosine series. */
	private void cosKernel( final BigFloat argument, final BigFloat out ) {
		// Cosine is even, so the sign of the angle is dropped.
		argument.abs();

		boolean negative = false;
		// cos(x) = -cos(PI - x)
		if ( argument.compareSigned( HALF_PI ) > 0 ) {
			argument.subtract( PI ).negate();
			negative = true;
		}

		// cos(x) = sin(PI/2 - x)
		if ( argument.compareSigned( QUARTER_PI ) > 0 ) {
			argument.subtract( HALF_PI ).negate();
			sinSeries( argument, out );
		} else {
			cosSeries( argument, out );
		}

		if ( negative ) {
			out.negate();
		}
	}

	/** Arc tangent working on the magnitude of the argument; the sign is restored at the end.
	 * @param x
	 * @param out */
	private void atanKernel( final BigFloat x, final BigFloat out ) { // OPBYREF
		final boolean negative = ( x.getSign() < 0 ? true : false );
		x.abs();

		if ( x.compareSigned( ONE ) > 0 ) {
			// atan(x) = PI/2 - atan(1/x) for positive x.
			reciprocalInPlace( x );
			atanSeries( x, out );
			out.subtract( HALF_PI ).negate();
		} else {
			atanSeries( x, out );
		}

		if ( negative ) {
			out.negate();
		}
	}

	/** Taylor series for sin(x). */
	private void sinSeries( final BigFloat x, final BigFloat out ) { // OPBYREF
		if ( x.getSign() != 0 ) {
			final BigFloat lastDelta = borrow();

			lastDelta.copyFrom( x );
			out.copyFrom( x );

			// The caller's argument is replaced by its square.
			x.multiply( x );
			int f = 2;
			boolean addNext = false;
			do {
				// Each term is the previous one times -x²/((f+1)f); with f = 2 this gives x³/3! =
				// x * x²/(3*2).
				lastDelta.multiply( x ).divideByInt( ( f + 1 ) * f );
				if ( lastDelta.isNegligibleAgainst( out ) ) {
					break;
				}
				if ( addNext ) {
					out.add( lastDelta );
				} else {
					out.subtract( lastDelta );
				}
				addNext = !addNext;
				f += 2;
			} while ( true );

			release( lastDelta );
		} else {
			out.setLong( 0 );
		}
	}

	/** Taylor series for cos(x). */
	private void cosSeries( final BigFloat x, final BigFloat out ) { // OPBYREF
		if ( x.getSign() != 0 ) {
			final BigFloat lastDelta = borrow();
			// Leading 1 term.
			lastDelta.setLong( 1 );
			out.setLong( 1 );
			x.multiply( x );

			int f = 1;
			boolean addNext = false;
			do {
				// f starts at 1, so the first term is x²/(2*1).
				lastDelta.multiply( x ).divideByInt( ( f + 1 ) * f );
				if ( lastDelta.isNegligibleAgainst( out ) ) {
					break;
				}
				if ( addNext ) {
					out.add( lastDelta );
				} else {
					out.subtract( lastDelta );
				}
				addNext = !addNext;
				f += 2;
			} while ( true );

			release( lastDelta );
		} else {
			out.setLong( 1 );
		}
	}

	/**
	 * Taylor series for atan(x) of a non-negative argument up to one.
	 * @param x
	 * @param out  */
	private void atanSeries( final BigFloat x, final BigFloat out ) { // OPBYREF
		if ( x.getSign() == 0 ) {
			out.setLong( 0 );
		} else {
			final BigFloat lastDelta = borrow();
			final BigFloat power = borrow();

			boolean transformed = false;
			// Above √2 - 1 ≈ 0.41421 the argument is mapped to (1-x)/(1+x), which stays at or
			// below about 0.4142 for x up to one. x = 1 maps to 0 and gives π/4.
			if ( x.compareSigned( SQRT2_BOUND ) > 0 ) {
				// atan(x) = PI/4 - atan( (1-x)/(1+x) ) speeds up convergence.
				lastDelta.setLong( 1 ).add( x );
				x.subtract( ONE ).negate().divide( lastDelta );
				transformed = true;
			}

			out.copyFrom( x );

			// The transform gives exactly zero for x = 1, and the series is then skipped.
			if ( x.getSign() != 0 ) {
				power.copyFrom( x );
				lastDelta.copyFrom( x );

				x.multiply( x );

				int f = 3;
				boolean addNext = false;
				do {
					power.multiply( x );
					lastDelta.copyFrom( power ).divideByInt( f );
					if ( lastDelta.isNegligibleAgainst( out ) ) {
						break;
					}
					if ( addNext ) {
						out.add( lastDelta );
					} else {
						out.subtract( lastDelta );
					}
					addNext = !addNext;
					f += 2;
				} while ( true );
			}

			// Applies atan(x) = π/4 - atan(t) to the series result.
			if ( transformed ) {
				out.subtract( QUARTER_PI ).negate();
			}

			release( lastDelta );
			release( power );
		}
	}

	/** Sums a short odd power series whose coefficients are given as numerator/denominator pairs. */
	private void taylorSeries( final BigFloat x, final BigFloat out, final int[] coeff ) { // OPBYREF
		final BigFloat power = borrow();
		final BigFloat calc = borrow();

		out.copyFrom( x );
		power.copyFrom( x );
		// x is squared in place, so the caller's value is lost.
		x.multiply( x );
		// At most four terms are added, through x^9. At SERIES_LIMIT the x^9 term relative to x is
		// x^8/362880, about 2.8e-54.
		for ( int i = 0; i < coeff.length; i += 2 ) {
			power.multiply( x );
			// Term k is x^(2k+3) * coeff[2k]/coeff[2k+1]; with SINH_SERIES the first term is
			// x^3/6. Coefficient arrays must therefore hold pairs.
			calc.copyFrom( power ).multiplyByInt( coeff[i] ).divideByInt( coeff[i + 1] );
			if ( calc.isNegligibleAgainst( out ) ) {
				break;
			}
			out.add( calc );
		}

		release( power );
		release( calc );
	}

	/**
	 * Sets the BigFloat to the exact value of the double.
	 * @param x
	 * @param value
	 */
	void setFromDouble( final BigFloat x, final double value ) {
		// Specifically disallow infinite and NaN values.
		if ( Double.isNaN( value ) || Double.isInfinite( value ) ) {
			throw new IllegalArgumentException( "Value is infinite or NaN" );
		}

		final long bits = Double.doubleToLongBits( value );
		// value sign(1) exponent(11) mantissa(52)
		final int sign = (int)( ( bits & 0x8000000000000000L ) >> 63 );
		int exp = (int)( ( bits & 0x7ff0000000000000L ) >> 52 );
		// Stored mantissa, excluding the implicit bit
		final long preRollMantissa = bits & 0x000fffffffffffffL;
		long mantissa;

		// Subnormal numbers have no implicit leading bit.
		if ( exp == 0 ) {
			// A subnormal has the value m*2^-1074; shifting m left by one puts it on the common
			// scale of 2^-1075 used below.
			mantissa = preRollMantissa << 1;
		} else {
			mantissa = ( preRollMantissa | 0x0010000000000000L );
		}
		// Remove exponent bias (1023) and fractional bits 
		exp -= 1023 + 52;

		// Example: 1.0 has a stored exponent of 1023 and a mantissa of 0, so mantissa becomes 2^52
		// and exp becomes -52, giving 2^52 / 2^52 = 1.
		x.setLong( mantissa );
		// Zero, including negative zero, stays zero without scaling.
		if ( mantissa != 0 ) {
			final BigFloat temp = borrow();
			if ( exp > 0 ) {
				temp.setLong( 2 );
				powIntInPlace( temp, exp );
				x.multiply( temp );
			} else if ( exp < 0 ) {
				temp.setLong( 2 );
				powIntInPlace( temp, -exp );
				x.divide( temp );
			}
			release( temp );
			if ( sign != 0 ) {
				x.negate();
			}
		}
	}

	private BigFloat borrow() {
		liveCount++;
		// A pooled value keeps whatever it last held, so callers set it before reading.
		return freeList.empty() ? new BigFloat( context ) : freeList.pop();
	}

	private void release( final BigFloat x ) {
		// Each borrow must be matched by exactly one release, and a released value must not be
		// used again, since the next borrow may hand it out.
		freeList.push( x );
		liveCount--;
	}

	/** The number of BigFloats currently borrowed. */
	int liveCount() {
		// This is zero when every borrow has been matched by a release.
		return liveCount;
	}

}
