/*
 * Checks that roundDownToFourDecimals cuts to four places toward zero, so -12.34567 becomes
 * -12.3456 and not -12.3457, and that null gives 0.0.
 */
package com.calverex.smart.plugin.tunilocationmanager.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LocationConvertTest {

    @Test
    public void truncatesTowardZeroToFourPlacesAndNullIsZero() {
        assertEquals(12.3456, LocationConvert.roundDownToFourDecimals(12.34567), 0);
        assertEquals(-12.3456, LocationConvert.roundDownToFourDecimals(-12.34567), 0);
        assertEquals(0.0, LocationConvert.roundDownToFourDecimals(null), 0);
    }
}
