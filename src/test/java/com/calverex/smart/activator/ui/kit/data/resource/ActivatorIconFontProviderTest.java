/*
 * Checks that reaching ActivatorIconFontProvider.INSTANCE twice adds exactly 36 CoverageProbe
 * calls, so loading the class runs its probes only once.
 */
package com.calverex.smart.activator.ui.kit.data.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.ai.ct.CoverageProbe;

import org.junit.Test;

public class ActivatorIconFontProviderTest {

    @Test
    public void loadingRunsItsProbesOnce() {
        long before = CoverageProbe.calls();
        assertNotNull(ActivatorIconFontProvider.INSTANCE);
        assertNotNull(ActivatorIconFontProvider.INSTANCE);
        assertEquals(36, CoverageProbe.calls() - before);
    }
}
