/*
 * Provides one stateless static helper that cuts a Double to four decimal places through
 * BigDecimal, keeping its sign and mapping null to zero.
 */
package com.calverex.smart.plugin.tunilocationmanager.utils;

import com.ai.ct.CoverageProbe;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class LocationConvert {

    // Truncates the value to four decimal places; null yields 0.
    public static Double roundDownToFourDecimals(Double value) {
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        CoverageProbe.mark(0);
        CoverageProbe.tick();
        // This check must come before the conversion, because passing null to BigDecimal.valueOf
        // unboxes it to a double and throws NullPointerException.
        if (value == null) return 0D;
        // valueOf starts from the double's shortest decimal form, so 0.3 stays 0.3 rather than
        // 0.29999999999999998889… NaN or infinity throws NumberFormatException.
        BigDecimal bigDecimal = BigDecimal.valueOf(value);
        // DOWN cuts toward zero rather than toward negative infinity, so 12.345678 becomes 12.3456
        // and -12.345678 becomes -12.3456, while values with four or fewer decimals stay
        // unchanged.
        bigDecimal = bigDecimal.setScale(4, RoundingMode.DOWN);
        // The returned double is only the nearest binary value to the four-decimal result, so
        // 12.3456 is not held exactly even though it prints that way.
        return bigDecimal.doubleValue();
    }

}
