// Stand-in for the maker's patch library (com.lantalio.patch, not on any registry): the money
// helpers the order-fill pages call.
package com.lantalio.patch.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class BusinessUtils {

    /** Amount text: at most two decimals, no trailing zeros (100.0 -> "100", 12.50 -> "12.5"). */
    public static String formatDouble2String(double value) {
        BigDecimal d = BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros();
        return d.signum() == 0 ? "0" : d.toPlainString();
    }

    /** a - b without binary rounding error (0.3 - 0.1 = 0.2). */
    public static double sub(double a, double b) {
        return BigDecimal.valueOf(a).subtract(BigDecimal.valueOf(b)).doubleValue();
    }
}
