package uk.co.cylavik.math;

import java.math.BigInteger;

/**
 * Provides safe long arithmetic operations which throw an exception
 * instead of silently overflowing, together with bounded BigInteger
 * factorial, permutation, combination and power functions.
 */
public class ArithmeticUtils {

	/**
	 * Powers of ten for long integer values.
	 */
	public static final long[] POWERS_OF_TEN = new long[] {
		1l,
		10l,
		100l,
		1000l,
		10000l,
		100000l,
		1000000l,
		10000000l,
		100000000l,
		1000000000l,
		10000000000l,
		100000000000l,
		1000000000000l,
		10000000000000l,
		100000000000000l,
		1000000000000000l,
		10000000000000000l,
		100000000000000000l,
		1000000000000000000l,
	
	};
	
	
	/**
	 * Add two values, which will throw an arithmetic exception if an overflow
	 * occurs.
	 *
	 * @param left  the left value
	 * @param right the right value
	 * @return the sum above
	 * @throws ArithmeticException if the result overflows a long
	 */
	public static long safeAdd(final long left, final long right) {
		// Each bound is computed on the side where it cannot itself overflow. For example, left =
		// Long.MAX_VALUE - 1 with right = 2 fails because left > Long.MAX_VALUE - 2.
		if (right > 0 ? left > Long.MAX_VALUE - right : left < Long.MIN_VALUE - right) {
			throw new ArithmeticException("Long add overflow");
		}
		return left + right;
	}

	/**
	 * Subtract two values, which will throw an arithmetic exception if an overflow
	 * occurs.
	 *
	 * @param left  the left value
	 * @param right the right value
	 * @return the difference above
	 * @throws ArithmeticException if the result overflows a long
	 */
	public static long safeSubtract(final long left, final long right) {
		// When right is Long.MIN_VALUE, the bound is -1, so any non-negative left throws.
		if (right > 0 ? left < Long.MIN_VALUE + right : left > Long.MAX_VALUE + right) {
			throw new ArithmeticException("Long subtract overflow");
		}
		return left - right;
	}

	/**
	 * Multiply two values, which will throw an arithmetic exception if an overflow
	 * occurs.
	 *
	 * @param left  the left value
	 * @param right the right value
	 * @return the product above
	 * @throws ArithmeticException if the result overflows a long
	 */
	public static long safeMultiply(final long left, final long right) {
		// Limits are found by division so the check itself cannot overflow. A zero on either side
		// passes every branch and gives 0.
		if (left > 0) { // x > 0
			if (right > 0) { // x > 0, y > 0
				if (left > Long.MAX_VALUE / right) {
					throw new ArithmeticException("Long multiply overflow");
				}
			} else { // x > 0, y <= 0
				if (right < Long.MIN_VALUE / left) {
					throw new ArithmeticException("Long multiply overflow");
				}
			}
		} else { // x <= 0
			if (left < 0) { // x < 0
				if (right > 0) { // x < 0, y > 0
					if (left < Long.MIN_VALUE / right) {
						throw new ArithmeticException("Long multiply overflow");
					}
				} else { // x < 0, y <= 0
					// Both operands are negative, so the product is positive. For example, -1 *
					// Long.MIN_VALUE throws because Long.MIN_VALUE < Long.MAX_VALUE / -1.
					if (right < Long.MAX_VALUE / left) {
						throw new ArithmeticException("Long multiply overflow");
					}
				}
			}
		}
		return left * right;
	}

	/**
	 * Divide two values, which will throw an arithmetic exception if an overflow
	 * or divide by zero exception occurs.
	 *
	 * @param dividend  the left value
	 * @param divisor the right value
	 * @return the result of the division above
	 * @throws ArithmeticException if the result overflows a long
	 */
	public static long safeDivide(final long dividend, final long divisor) {
		if (divisor == 0) {
			throw new ArithmeticException("Division by zero");
		}
		// In Java this quotient would wrap back to Long.MIN_VALUE without any error.
		if (dividend == Long.MIN_VALUE && divisor == -1) {
			throw new ArithmeticException("Long divide overflow");
		}
		return dividend / divisor;
	}

	/**
	 * Calculate the floor modulus; the result has the sign of the divisor.
	 * 
	 * @param dividend the dividend.
	 * @param divisor the divisor.
	 * @return floor modulus of the values.
	 */
	public static long floorMod(long dividend, long divisor) {
		if (divisor == 0) {
			throw new ArithmeticException("Division by zero");
		}
		long rem = dividend % divisor;
		// Java's % takes the dividend's sign. Adding the divisor moves a nonzero remainder to the
		// divisor's sign. Because the two have opposite signs, the sum cannot overflow. For
		// example, floorMod(-7, 3): -7 % 3 = -1, and -1 + 3 = 2.
		if (rem != 0 && ((dividend < 0) != (divisor < 0))) {
			rem += divisor;
		}
		return rem;
	}

	
	/**
	 * Return greatest common divisor
	 * 
	 * @param x first integer.
	 * @param y second integer.
	 * @return the GCD.
	 */
	public static long gcd(long x, long y) {
	    // A zero argument always throws. Otherwise the result is positive, for example gcd(-12,
	    // 18) = 6.
	    if ((x == 0L) || (y == 0L)) {
	      throw new ArithmeticException("Division by zero");
	    }

	    // Negating Long.MIN_VALUE leaves it negative, so it is rejected before the sign is
	    // removed.
	    if (x == Long.MIN_VALUE || y == Long.MIN_VALUE) {
	      throw new ArithmeticException("Long out of range");
	    }

	    if (x < 0L) {
	      x = -x;
	    }
	    if (y < 0L) {
	      y = -y;
	    }
	    if (x < y) {
	      final long t = x;
	      x = y;
	      y = t;
	    }
	    while (y != 0L) {
	      final long r = x % y;
	      x = y;
	      y = r;
	    }
	    return x;
	  }
	
	/**
	 * Raise a number to a power (integer exponent) using a routine 
	 * which throws an exception if overflow occurs.
	 * 
	 * @param value value to be raised to a power.
	 * @param power the power to raise the value to.
	 * @return the value raised to the power as a long integer.
	 * @throws OverflowException if the value overflows a long.
	 */
	public static long safePower(long value, long power) {
		long result;
	    // Both 0^0 and 0 to a negative power throw. Any positive power of 0 gives 0.
	    if (value == 0L) {
	      if (power == 0L) {
	        throw new ArithmeticException("Zero to power zero");
	      }
	      if (power < 0L) {
	        throw new ArithmeticException("Division by zero");
	      }
	      result = 0L;
	    } else if (power == 0L) {
	      result = 1L;
	    } else {
	      int sign;
	      if (value < 0L) {
	         sign = ((power & 1L) == 0L) ? 1 : -1;
	         value = -value;
	      } else {
	        sign = 1;
	      }
	      // A magnitude of 1 gives the sign for any power, including a negative one.
	      if (value == 1L) {
	        result = sign;
	      } else if (power < 0L) {
	        result = 0L;
	      } else {
	        // Exponentiation by repeated squaring, checking each multiplication for overflow.
	        long tempResult = 1L;
	        while (power != 0L) {
	          if ((power & 1L) != 0L) {
	            // tempResult is at least 1, so the division is defined. The check comes before the
	            // multiply.
	            if (value > Long.MAX_VALUE / tempResult) {
	              throw new OverflowException("Overflow in power function");
	            }
	            tempResult *= value;
	          }
	          power >>= 1;
	          // The square is skipped once no bits remain, so an unused square cannot raise a
	          // false overflow.
	          if (power != 0L) {
	            if (value > Long.MAX_VALUE / value) {
	              throw new OverflowException("Overflow in power function");
	            }
	            value *= value;
	          }
	        }
	        // tempResult is positive here, so applying the sign cannot overflow.
	        result = tempResult * sign;
	      }
	    }
	    return result;
	}
	
	/**
	 * Evaluate factorial of a non-negative integer number.
	 * @param n a non-negative integer number.
	 * @param limit the largest result permitted.
	 * @return {@link BigInteger} factorial of specified parameter.
	 */
	public static BigInteger factorial(BigInteger n, final BigInteger limit) {
		if (n.signum()<0) {
			throw new ArithmeticException("Cannot compute factorial of negative number");
		}
		BigInteger fact = BigInteger.ONE;
		// 0! and 1! return 1 without comparing against limit.
		while (n.compareTo(BigInteger.ONE)>0) {
			fact = fact.multiply(n);
			// The limit is inclusive here: factorial(5, 120) returns 120. permutations and
			// combinations throw on reaching the limit.
			if (fact.compareTo(limit)>0) {
				throw new OverflowException("Factorial overflow");
			}
			n = n.subtract(BigInteger.ONE);
		}
		return fact;
	}
	
	/**
	 * Calculate (n!)/((n-r)!)
	 * i.e. n(n-1)(n-2)...(n-r+1)
	 * @param n number of items
	 * @param r number of items taken
	 * @param limit results reaching this value overflow
	 * @return the number of permutations
	 */
	public static BigInteger permutations(BigInteger n, BigInteger r, final BigInteger limit) {
		if (n.compareTo(r)<0 || r.signum()<0) {
			throw new ArithmeticException("Illegal values for nPr function");
		}
		BigInteger result = BigInteger.ONE; 
		BigInteger rr = n.subtract(r);
		// Multiplies n down to n - r + 1, for example 5P2 = 5 * 4 = 20. When r is 0 the result is
		// 1.
		while (n.compareTo(rr)>0) {
			result = result.multiply(n);
			if (result.compareTo(limit)>=0) {
				throw new OverflowException("Factorial overflow");
			}
			n = n.subtract(BigInteger.ONE);
		}
		return result;
	}

	/**
	 * Calculate number of combinations of n items taken r at a time 
	 * (i.e. n! / ( (n-r)! * r! ))
	 * @param n number of items
	 * @param r number of items taken
	 * @param limit results reaching this value overflow
	 * @return the number of combinations
	 */
	public static BigInteger combinations(BigInteger n, BigInteger r, final BigInteger limit) {
		if (n.compareTo(r)<0 || r.signum()<0) {
			throw new ArithmeticException("Illegal values for nCr function");
		}
		// C(n, r) = C(n, n - r), so the smaller r is used to keep the loop shorter.
		if (r.shiftLeft(1).compareTo(n)>0) {
	        r = n.subtract(r);
	      }
	    BigInteger result = BigInteger.ONE;
	    BigInteger factor = n.subtract(r).add(BigInteger.ONE);
	    for (BigInteger i = BigInteger.ONE; i.compareTo(r)<=0; i = i.add(BigInteger.ONE)) {
	    	// The multiply must come before the divide. After step i, the value is C(n - r + i,
	    	// i), an integer, so the division is exact. For example, C(5, 2): 1 * 4 / 1 = 4, then
	    	// 4 * 5 / 2 = 10.
	    	result = result.multiply(factor).divide(i);
	    	if (result.compareTo(limit)>=0) {
	    		throw new OverflowException("Factorial overflow");
	    	}
	    	factor = factor.add(BigInteger.ONE);
	    }
		return result;
	}
	
	/**
	 * Raise a number to a power using a routine which throws an exception if
	 * overflow occurs.
	 * 
	 * @param n
	 *            value to be raised to a power
	 * @param p
	 *            the power to raise the value to.
	 * @param limit
	 *            the largest result permitted.
	 * @return {@link BigInteger} the integer raised to the power as a
	 *         {@link BigInteger}.
	 * @throws OverflowException
	 *             if the value overflows the limit.
	 */
	public static BigInteger bigPower(BigInteger n, BigInteger p,
			final BigInteger limit) {
		BigInteger result;
		if (n.signum() == 0) {
			if (p.signum() == 0) {
				throw new ArithmeticException("Zero to power zero");
			}
			if (p.signum() < 0) {
				throw new ArithmeticException("Division by zero");
			}
			result = BigInteger.ZERO;
		} else if (p.signum() == 0) {
			result = BigInteger.ONE;
		} else if (p.bitLength() >= 32) {
			// With such a large power the result is +/- 1 when n is +/- 1,
			// zero for a negative power, and otherwise an overflow.
			if (n.abs().compareTo(BigInteger.ONE) == 0) {
				// testBit(0) reads the two's-complement low bit, which also marks odd negative
				// powers.
				result = (n.signum() < 0 && p.testBit(0)) ? BigInteger.ONE.negate() : BigInteger.ONE;
			} else if (p.signum() > 0) {
				throw new OverflowException("Integer power overflow");
			} else {
				result = BigInteger.ZERO;
			}
		} else {
			result = boundedPower(n, p.longValue(), limit);
		}
		return result;
	}

	/**
	 * Raise a number to a power using a routine which throws an exception if
	 * overflow occurs.
	 * 
	 * @param n
	 *            value to be raised to a power
	 * @param p
	 *            the power to raise the value to.
	 * @param limit
	 *            the largest result permitted.
	 * @return {@link BigInteger} the integer raised to the power as a
	 *         {@link BigInteger}.
	 * @throws OverflowException
	 *             if the value overflows the limit.
	 */
	public static BigInteger boundedPower(BigInteger n, long p,
			final BigInteger limit) {
		BigInteger result;
		if (n.signum() == 0) {
			if (p == 0) {
				throw new ArithmeticException("Zero to power zero");
			}
			if (p < 0) {
				throw new ArithmeticException("Division by zero");
			}
			result = BigInteger.ZERO;
		} else if (p == 0) {
			result = BigInteger.ONE;
		} else if (p == 1) {
			// A power of 1 returns n without comparing it against limit.
			result = n;
		} else {
			// The result is negative only when the value is negative and the power is odd.
			boolean signFlip = n.signum()<0 && ((p&1)!=0); 
			// Whatever happens, our calculations are going to be performed using the absolute value of n.
			n = n.abs();
			// Corner case where n is +1 or -1
			if (n.compareTo(BigInteger.ONE)==0) {
				result = signFlip ? BigInteger.ONE.negate() : BigInteger.ONE;
			} else if (p<0) {
				result = BigInteger.ZERO;
			} else {
				result = powerByRepeatedSquaring(n, p, limit);
				if (signFlip) {
					result = result.negate();
				}
			}
		}
		return result;
	}


	private static BigInteger powerByRepeatedSquaring(BigInteger n, long p, final BigInteger limit) {
		
		// At this point we can assume
		// * n>1
		// * p>1
		
		BigInteger result = BigInteger.ONE;
		while (p > 0) {
			if ((p&1) == 1) {
				result = result.multiply(n);
			}
			p >>= 1;
			if (p>0) {
				n = n.multiply(n);
				// A square is only formed while bits remain. The top bit is always set, so this
				// square or a larger one will multiply into the result, and exceeding limit here
				// already means overflow.
				if (n.compareTo(limit)>0) {
					throw new OverflowException("Integer power overflow");
				}
			}
		}
		// Because n > 1, partial results only grow, so one final check covers them all.
		if (result.compareTo(limit) > 0) {
			throw new OverflowException("Integer power overflow");
		}
		return result;
	}

}
