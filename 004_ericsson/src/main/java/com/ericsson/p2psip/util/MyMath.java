package com.ericsson.p2psip.util;

/**
 * Some mathematical functions.
 */
public abstract class MyMath {
      /**
       * Calculates X^N.
       *
       * @param x double
       * @param N int
       * @return double
       */
      private static double pow(double x, int N) {
            // Recursive squaring, so the depth is about log2(N). Negative N is not handled.
            if (N == 0)
                    return 1.0;
            double temp = pow(x, N/2);
            if (N % 2 == 1)
                    return temp * temp * x;
                    else
                        return temp * temp;
    }
      /**
       * Calculates the base e logarithm (approximation).
       *
       * @param x double
       * @return double
       */
      public static double log(double x) {
            // Splits x into exponent e and mantissa m so that ln x = e*ln2 + ln m.
            long bits = Double.doubleToLongBits(x);
            // Unbiased binary exponent of the value.
            long exp = ((bits & 0x7ff0000000000000L) >> 52) - 1023L;

                // Mantissa in the range [1, 2): fraction bits divided by 2^52 plus the
                // implicit leading one.
                double mant = (bits & 0xfffffffffffffL) / 4.503599627370496E15 + 1.0;

                double temp, acc;
                temp = (mant - 1.0) / (mant + 1.0);
                acc = 0;

                // Takes the first three odd terms of the series 2*atanh(t) for ln m, where t =
                // (m-1)/(m+1) is in [0, 1/3).
                for (int i = 1; i < 7; i += 2) {
                        acc += pow(temp, i) / i;
                    }

                    // The constant is ln 2.
                    return 2 * acc + exp * 0.693147180559945309417;
    }
}
