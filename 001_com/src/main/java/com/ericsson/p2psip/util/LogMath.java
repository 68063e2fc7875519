package com.ericsson.p2psip.util;

/**
 * A collection of some basic mathematical methods that
 * do not appear in java.lang.Math
 */
public abstract class LogMath {

    /**
     * Recursive square-and-multiply, so depth grows with log2(y), e.g. x^6 = (x^3)^2. Meant for y
     * >= 0; a negative y never reaches 0 through y / 2 toward -1 and gives wrong results.
     */
    private static double power(double x, int y) {
        if (y != 0) {
            double power = power(x, y / 2);
            if (y % 2 == 1) {
                return power * power * x;
            }

            return power * power;
        }

        return 1;
    }

    /**
     *  Returns an approximate value of the natural logarithm of the specified  argument.
     */
    public static double naturalLog(double param) {

        long bits = Double.doubleToLongBits(param);
        // Decode mantissa/exponent, the (-1023) since we are looking at
        //  Mantissa between 1.0 and 2.0 and not 0.5 and 1.0
        long exp = ((bits & 0x7FF0000000000000L) >> 52) - 1023;
        // The low 52 bits are the fraction, divided by 2^52 to get a value in [0, 1), so the
        // mantissa is in [1.0, 2.0). Zero, negative, subnormal and non-finite inputs are not
        // handled.
        double mantissa = 1 + ((bits & 0xFFFFFFFFFFFFFL) / 4503599627370496D);

        // Using the first terms of the series for atanh():
        //  ln(m) = 2 * atanh((m - 1) / (m + 1))
        double x = (mantissa - 1) / (mantissa + 1);
        double x2 = 0;
        // Only the terms x, x^3/3 and x^5/5 are summed. Since |x| < 1/3 for a mantissa in [1, 2),
        // the error stays small but is not zero.
        for (int i = 1; i < 7; i += 2) {
            x2 += (power(x, i) / i);
        }
        x2 *= 2;

        // Add the logarithm of the exponent part, exp * ln(2)
        return x2 + (exp * 0.6931471805599453);
    }
}
