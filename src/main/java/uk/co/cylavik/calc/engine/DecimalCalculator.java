/*
 * Evaluates calculator operations for one radix, choosing the arithmetic by the runtime kind of
 * each CalcValue. A SpecialValue argument is returned as it is. Other arguments are rescaled by
 * coerce, and pairs involving a Fraction try exact fraction arithmetic first. Angle results are
 * kept where the operation allows, and everything else goes through CalcReal via toReal. Most
 * operations catch ArithmeticException and return a SpecialValue holding its message instead of
 * throwing. The constructor builds every constant at the instance's radix, and the binary exact
 * paths share the operands array, which loadFractionOperands fills just before it is read.
 */
package uk.co.cylavik.calc.engine;

import uk.co.cylavik.angle.Angle;
import uk.co.cylavik.angle.CalcReal;
import uk.co.cylavik.angle.CalcValue;
import uk.co.cylavik.angle.Fraction;
import uk.co.cylavik.angle.SpecialValue;
import uk.co.cylavik.math.RoundingMode;

public class DecimalCalculator extends NumericContext {

    /**
     * Held to 50 decimal places; the constructor brings them to the context radix with
     * withRadix.
     */
    private static final CalcReal PI_VALUE = CalcReal.ofString("3.1415926535897932384626433832795028841971693993751", 10);
    private static final CalcReal E_VALUE = CalcReal.ofString("2.7182818284590452353602874713526624977572470937000", 10);

    /**
     * Shared context at radix 10.
     */
    public static final DecimalCalculator DEFAULT_INSTANCE = new DecimalCalculator(10);

    /**
     * Scratch pair for the exact paths of add, subtract, multiply, divide, modulo, pow and root:
     * loadFractionOperands writes both slots and the caller reads them straight away. It is
     * per-instance state, so each such call on the same instance, including the shared
     * DEFAULT_INSTANCE, overwrites it.
     */
    private final Fraction[] operands = new Fraction[2];

    /**
     * Constants held at this instance's radix, so arithmetic against them needs no rescaling; zero
     * and one are also what zero() and one() return.
     */
    public final CalcReal zero;
    public final CalcReal one;
    private final CalcReal ten;
    private final CalcReal half;
    private final CalcReal third;
    private final CalcReal pi;
    private final CalcReal eValue;

    /**
     * pi/180 and pi/200 turn degrees and gradians into radians, and tenNinths is gradians per
     * degree, e.g. 90 degrees times 10/9 is 100 gradians.
     */
    private final CalcReal piOver180;
    private final CalcReal piOver200;
    private final CalcReal tenNinths;
    /**
     * Magnitude limits checked by toRadians; the fullTurn values are the moduli used there to
     * reduce degree and gradian angles.
     */
    private final CalcReal degreeLimit;
    private final CalcReal gradianLimit;
    private final CalcReal radianLimit;
    private final CalcReal fullTurnDegrees;
    private final CalcReal fullTurnGradians;

    
    public DecimalCalculator(int radix) {
        super(radix);
        zero = CalcReal.ofLong(0, radix);
        one = CalcReal.ofLong(1, radix);
        ten = CalcReal.ofLong(10, radix);

        // Exponents for the decimal route of sqrt and cbrt, made by dividing one at this radix.
        half = one.divideByInt(2);
        third = one.divideByInt(3);

        // The base-10 constants are rescaled once per instance, so later operations use them at
        // this radix directly.
        pi = PI_VALUE.withRadix(radix);
        eValue = E_VALUE.withRadix(radix);

        // Internal values
        piOver180 = pi.divideByInt(180);
        piOver200 = pi.divideByInt(200);
        tenNinths = ten.divideByInt(9);
        // The three limits describe one angle: 9000000000 degrees times 10/9 is 10000000000
        // gradians, and radianLimit is the degree limit times pi/180, so toRadians rejects the
        // same magnitude whichever mode is used.
        degreeLimit = CalcReal.ofLong(9000000000L, radix);
        gradianLimit = CalcReal.ofLong(10000000000L, radix);
        radianLimit = this.degreeLimit.multiply(this.piOver180);
        fullTurnDegrees = CalcReal.ofLong(360, radix);
        fullTurnGradians = CalcReal.ofLong(400, radix);
    }

    
    /**
     * Picks the parser from the text: a degree sign means an Angle; otherwise a slash means a
     * Fraction, which Fraction.parse reads without a radix before asInteger(radix) is applied;
     * anything else is read as a CalcReal in this radix. The degree test runs first, so text
     * holding both a degree sign and a slash is parsed as an angle. A NumberFormatException or
     * ArithmeticException from any of these is returned as a SpecialValue with its message.
     */
    @Override
    public CalcValue parse(String s) {
        CalcValue value;
        try {
            if (s.indexOf('\u00B0') >= 0) {
                value = Angle.parseRadix(s, radix);
            } else if (s.indexOf('/') >= 0) {
                value = Fraction.parse(s).asInteger(radix);
            } else {
                value = CalcReal.ofString(s, radix);
            }
        } catch (NumberFormatException nfe) {
            value = new SpecialValue(nfe.getMessage());
        } catch (ArithmeticException ae) {
            value = new SpecialValue(ae.getMessage());
        }
        return value;
    }

    /**
     * Rescales reals and angles to this context's radix. Fractions and SpecialValues are
     * returned as they are, which keeps fractions exact.
     */
    @Override
    public CalcValue coerce(CalcValue value) {
        CalcValue next;
        if (value instanceof CalcReal) {
            next = ((CalcReal)value).withRadix(radix);
        } else if (value instanceof Angle) {
            next = ((Angle)value).withRadix(radix);
        } else {
            next = value;
        }
        return next;
    }

    @Override
    public CalcValue zero() {
        return zero;
    }

    @Override
    public CalcValue one() {
        return one;
    }

    @Override
    public CalcValue pi() {
        return pi;
    }

    @Override
    public CalcValue euler() {
        return eValue;
    }
    
    /**
     * There is no try block here, so an ArithmeticException from negated reaches the caller
     * instead of becoming a SpecialValue.
     */
    @Override
    public CalcValue negate(CalcValue a) {
        return (a instanceof SpecialValue) ? a : coerce(a).negated();
    }

    /**
     * Routed through divide, so 1 and a Fraction argument take divide's exact Fraction route
     * first, and any ArithmeticException that divide catches comes back as a SpecialValue.
     */
    @Override
    public CalcValue reciprocal(CalcValue a) {
        return (a instanceof SpecialValue) ? a : divide(one, a);
    }

    /**
     * If both arguments are SpecialValues, the first one is returned. After coerce, a Fraction
     * paired with a Fraction or whole number is summed exactly, e.g. 1/3 + 2 becomes 1/3 + 2/1. An
     * ArithmeticException there only abandons the exact attempt, and the decimal path runs
     * instead. Two Angles add as an Angle; an Angle with a plain number has both sides passed
     * through toReal and added as reals.
     */
    @Override
    public CalcValue add(CalcValue a, CalcValue b) {
        CalcValue x, y;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            x = coerce(a);
            y = coerce(b);
            try {
                if (loadFractionOperands(x, y)) {
                    try {
                        // Returning here skips the Angle and real branches; every exact result in
                        // this class goes through asInteger(radix) the same way.
                        return operands[0].add(operands[1]).asInteger(radix);
                    } catch (ArithmeticException ae) {
                        // Exact arithmetic failed - fall back to decimal arithmetic
                    }
                }
                if (x instanceof Angle && y instanceof Angle) {
                    x = ((Angle)x).add((Angle)y);
                } else {
                    x = toReal(x).add(toReal(y));
                }
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    /**
     * Same dispatch as add, keeping the order: every path computes a minus b.
     */
    @Override
    public CalcValue subtract(CalcValue a, CalcValue b) {
        CalcValue x, y;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            x = coerce(a);
            y = coerce(b);
            try {                
                if (loadFractionOperands(x, y)) {
                    try {
                        return operands[0].subtract(operands[1]).asInteger(radix);
                    } catch (ArithmeticException ae) {
                        // Exact arithmetic failed - fall back to decimal arithmetic
                    }
                }
                if (x instanceof Angle && y instanceof Angle) {
                    x = ((Angle)x).subtract((Angle)y);
                } else {
                    x = toReal(x).subtract(toReal(y));
                }
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue multiply(CalcValue a, CalcValue b) {
        CalcValue x, y;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            x = coerce(a);
            y = coerce(b);
            try {
                if (loadFractionOperands(x, y)) {
                    try {
                        return operands[0].multiply(operands[1]).asInteger(radix);
                    } catch (ArithmeticException ae) {
                        // Exact arithmetic failed - fall back to decimal arithmetic
                    }
                }
                // An Angle times a plain number, in either order, wraps the number in an Angle so
                // the product stays an Angle; two Angles, or two non-Angles, fall through to a
                // real product.
                if (x instanceof Angle && ! (y instanceof Angle)) {
                    x = ((Angle)x).multiply(new Angle(toReal(y)));
                } else if (!(x instanceof Angle) && y instanceof Angle) {
                    x = new Angle(toReal(x)).multiply((Angle)y);
                } else {
                    x = toReal(x).multiply(toReal(y));
                }
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue divide(CalcValue a, CalcValue b) {
        CalcValue x, y;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            x = coerce(a);
            y = coerce(b);
            try {
                if (loadFractionOperands(x, y)) {
                    try {
                        return operands[0].divide(operands[1]).asInteger(radix);
                    } catch (ArithmeticException ae) {
                        // Exact arithmetic failed - fall back to decimal arithmetic
                    }
                }
                // Only an Angle divided by a non-Angle stays an Angle; a number divided by an
                // Angle, or an Angle by an Angle, is divided as reals.
                if (x instanceof Angle && ! (y instanceof Angle)) {
                    x = ((Angle)x).divide(new Angle(toReal(y)));
                } else {
                    x = toReal(x).divide(toReal(y));
                }
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue modulo(CalcValue a, CalcValue b) {
        CalcValue x, y;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            x = coerce(a);
            y = coerce(b);
            try {
                if (loadFractionOperands(x, y)) {
                    try {
                        return operands[0].remainder(operands[1]).asInteger(radix);
                    } catch (ArithmeticException ae) {
                        // Exact arithmetic failed - fall back to decimal arithmetic
                    }
                }
                // Same rule as divide: only an Angle left operand with a non-Angle right operand
                // uses Angle.remainder; every other pair uses CalcReal.remainder.
                if (x instanceof Angle && ! (y instanceof Angle)) {
                    x = ((Angle)x).remainder(new Angle(toReal(y)));
                } else {
                    x = toReal(x).remainder(toReal(y));
                }
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue square(CalcValue a) {
        // Built on multiply, so a Fraction such as 2/3 is squared through Fraction.multiply, and
        // errors come back as a SpecialValue.
        return (a instanceof SpecialValue) ? a : multiply(coerce(a), coerce(a));
    }

    @Override
    public CalcValue cube(CalcValue a) {
        // If the inner product is a SpecialValue, the outer multiply returns it as is, because its
        // second argument is then special.
        CalcValue value = coerce(a);
        return (a instanceof SpecialValue) ? a : multiply(value, multiply(value, value));
    }

    @Override
    public CalcValue sqrt(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {          
            x = coerce(a);
            // Only a Fraction tries the exact route, via Fraction.pow with exponent 1/2; a whole
            // CalcReal such as 9 goes straight to power(half). If the exact attempt throws, the
            // decimal route runs, and only its errors become a SpecialValue.
            if (x instanceof Fraction) {
                Fraction f = (Fraction)x;
                try {
                    return f.pow(new Fraction(1, 2)).asInteger(radix);
                } catch (ArithmeticException ae) {
                    // Exact arithmetic failed - fall back to decimal arithmetic
                }
            }
            try {
                x = toReal(x).power(half);
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue cbrt(CalcValue a) {
        CalcValue x; 
        if (a instanceof SpecialValue) {
            x = a;
        } else {          
            x = coerce(a);
            // Same as sqrt, with exponent 1/3 for the exact route and the precomputed third for
            // the decimal route.
            if (x instanceof Fraction) {
                Fraction f = (Fraction)x;
                try {
                    return f.pow(new Fraction(1, 3)).asInteger(radix);
                } catch (ArithmeticException ae) {
                    // Exact arithmetic failed - fall back to decimal arithmetic
                }
            }
            try {
                x = toReal(x).power(third);
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue pow(CalcValue a, CalcValue b) {
        CalcValue x, y;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            x = coerce(a);
            y = coerce(b);
            try {
                // The exact route needs the base itself to be a Fraction. (1/4)^2 tries
                // Fraction.pow with 2 promoted to 2/1. 2^(1/2) skips it, even though
                // loadFractionOperands would accept that pair, and is computed with
                // CalcReal.power.
                if ((x instanceof Fraction) && loadFractionOperands(x, y)) {
                    try {
                        return operands[0].pow(operands[1]).asInteger(radix);
                    } catch (ArithmeticException ae) {
                        // Exact arithmetic failed - fall back to decimal arithmetic
                    }
                }
                x = toReal(x).power(toReal(y));
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue root(CalcValue a, CalcValue b) {
        CalcValue x, y;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            x = coerce(a);
            y = coerce(b);
            // A zero degree is answered with SpecialValue.DIVIDE_BY_ZERO before any arithmetic. b
            // is the degree and a the value whose root is taken, matching
            // operands[0].root(operands[1]); as in pow, the exact route needs a Fraction a.
            if (y.isZero()) {
                x = SpecialValue.DIVIDE_BY_ZERO;
            } else {
                try {
                    if ((x instanceof Fraction) && loadFractionOperands(x, y)) {
                        try {
                            return operands[0].root(operands[1]).asInteger(radix);
                        } catch (ArithmeticException ae) {
                            // Exact arithmetic failed - fall back to decimal arithmetic
                        }
                    }
                    x = toReal(x).root(toReal(y));
                } catch (ArithmeticException ae) {
                    x = new SpecialValue(ae.getMessage());
                }
            }
        }
        return x;
    }

    @Override
    public CalcValue permutations(CalcValue a, CalcValue b) {
        CalcValue x;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            try {
                // Unlike the arithmetic above, there is no coerce and no exact route: both
                // arguments go straight through toReal, and any ArithmeticException from that or
                // from CalcReal.permutations becomes a SpecialValue; combinations works the same
                // way.
                x = toReal(a).permutations(toReal(b));
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue combinations(CalcValue a, CalcValue b) {
        CalcValue x;

        if (a instanceof SpecialValue) {
            x = a;
        } else if (b instanceof SpecialValue) {
            x = b;
        } else {
            try {
                x = toReal(a).combinations(toReal(b));
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue factorial(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                // Only the real route exists here: toReal(a) followed by CalcReal.factorial.
                x = toReal(a).factorial();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue log10(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                // The single-argument functions from here to abs share one shape: a SpecialValue
                // passes through, toReal turns the argument into a CalcReal, and an
                // ArithmeticException from either step becomes a SpecialValue with its message.
                x = toReal(a).log10();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue ln(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).ln();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue pow10(CalcValue a) {
        CalcValue x; //10 ^ a
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                // The base is this instance's ten, so the result is ten raised to a and not the
                // radix raised to a; e.g. in radix 16, a = 2 gives the value one hundred.
                x = ten.power(toReal(a));
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue exp(CalcValue a) {
        CalcValue x; 
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).exp();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue sinh(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).sinh();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue cosh(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).cosh();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue tanh(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).tanh();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue asinh(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).asinh();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue acosh(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).acosh();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue atanh(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toReal(a).atanh();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue abs(CalcValue a) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                // The argument is turned into a CalcReal by toReal before absolute is applied, so
                // a Fraction does not keep its fraction form.
                x = toReal(a).absolute();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    /**
     * The value goes through toReal before scaling, so any Fraction or Angle form is dropped. The
     * outer default treats any mode other than GRD and DEG as radians, and equal modes return the
     * value unscaled. Examples: 200 gradians times pi/200 is pi radians; 100 gradians divided by
     * 10/9 is 90 degrees; pi radians divided by pi/180 is 180 degrees.
     */
    @Override
    public CalcValue convertAngle(CalcValue a, AngleMode from, AngleMode to) {
        CalcValue r;
        if (a instanceof SpecialValue) {
            r = a;
        } else {
            try {
                CalcReal x = toReal(a);
                switch (from) {
                    case GRD:
                        switch (to) {
                            case RAD:
                                r = x.multiply(piOver200);
                                break;

                            case DEG:
                                r = x.divide(tenNinths);
                                break;

                            default:
                                r = x;
                                break;
                        }
                        break;

                    case DEG:
                        switch (to) {
                            case RAD:
                                r = x.multiply(piOver180);
                                break;

                            case GRD:
                                r = x.multiply(tenNinths);
                                break;

                            default:
                                r = x;
                                break;
                        }
                        break;

                    default:
                        switch (to) {
                            case GRD:
                                r = x.divide(piOver200);
                                break;

                            case DEG:
                                r = x.divide(piOver180);
                                break;

                            default:
                                r = x;
                                break;
                        }
                        break;
                }
            } catch (ArithmeticException ae) {
                r = new SpecialValue(ae.getMessage());
            }
        }
        return r;
    }

    @Override
    public CalcValue sin(CalcValue a, AngleMode mode) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                // toRadians runs first, so an angle at or past the limit for its mode throws
                // "Angle out of range" there and comes back as a SpecialValue with that message
                // instead of reaching sin; cos and tan use the same check.
                x = toRadians(a, mode).sin();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue cos(CalcValue a, AngleMode mode) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toRadians(a, mode).cos();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue tan(CalcValue a, AngleMode mode) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = toRadians(a, mode).tan();
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue asin(CalcValue a, AngleMode mode) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                // The inverse is computed in radians and then scaled into the caller's mode by
                // convertAngle. Since convertAngle catches its own ArithmeticException, an error
                // in that step is already a SpecialValue here. acos and atan follow the same
                // order.
                x = convertAngle(toReal(a).asin(), AngleMode.RAD, mode);
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue acos(CalcValue a, AngleMode mode) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = convertAngle(toReal(a).acos(), AngleMode.RAD, mode);
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    @Override
    public CalcValue atan(CalcValue a, AngleMode mode) {
        CalcValue x;
        if (a instanceof SpecialValue) {
            x = a;
        } else {
            try {
                x = convertAngle(toReal(a).atan(), AngleMode.RAD, mode);
            } catch (ArithmeticException ae) {
                x = new SpecialValue(ae.getMessage());
            }
        }
        return x;
    }

    // Reduces the angle to radians, rejecting magnitudes that are too large to reduce accurately
    private CalcReal toRadians(CalcValue a, AngleMode mode) {
        CalcReal r = toReal(a);
        switch (mode) {
            case GRD:
                // The limit is tested before reduction, so a value at or beyond it throws even
                // though remainder could bring it into range. Degrees and gradians are reduced by
                // a full turn before scaling, e.g. 370 degrees leaves 10, which times pi/180 is
                // pi/18. Radians are only range-checked, not reduced, and any mode other than GRD
                // and DEG is handled as radians.
                if (r.absolute().compareTo(gradianLimit) >= 0) {
                    throw new ArithmeticException("Angle out of range");
                } else {
                    r = r.remainder(fullTurnGradians).multiply(piOver200);
                }
                break;

            case DEG:
                if (r.absolute().compareTo(degreeLimit) >= 0) {
                    throw new ArithmeticException("Angle out of range");
                } else {
                    r = r.remainder(fullTurnDegrees).multiply(piOver180);
                }
                break;

            default:
                if (r.absolute().compareTo(radianLimit) >= 0) {
                    throw new ArithmeticException("Angle out of range");
                }
                break;
        }
        return r;
    }

    // Check if both operands can be used as fractions (a fraction paired with a fraction or an integer value), suitable for exact arithmetic
    private boolean loadFractionOperands(CalcValue a, CalcValue b) {
        // Returns true only when at least one argument is a Fraction and the other is a Fraction
        // or whole. Two whole CalcReals such as 3 and 4 give false and use real arithmetic. On
        // false the operands slots are left as they were, so callers read them only after a true
        // result.
        boolean r = true;
        if (a instanceof Fraction && b instanceof Fraction) {
            // Both are Fractions
            operands[0] = (Fraction)a;
            operands[1] = (Fraction)b;
        } else if (a instanceof Fraction && b.isWhole()) {
            // Promote b to a Fraction
            operands[0] = (Fraction)a;
            // Only reached when isWhole() holds, so HALF_UP rounding does not change the value;
            // it just supplies the whole number for the Fraction.
            operands[1] = new Fraction(b.roundToInt(RoundingMode.HALF_UP), 1);
        } else if (a.isWhole() && b instanceof Fraction) {
            // Promote a to a Fraction
            operands[0] = new Fraction(a.roundToInt(RoundingMode.HALF_UP), 1);
            operands[1] = (Fraction)b;
        }  else {
            r = false;
        }
        return r;
    }
}
