/*
 * Checks that ThingSmartSdk.init stores the application so that ThingSmartSdk, ThingBaseSdk and
 * ThingSmartNetWork all hand back that same instance.
 */
package com.calverex.smart.android.base;

import static org.junit.Assert.assertSame;

import android.app.Application;

import com.calverex.smart.android.network.ThingSmartNetWork;
import com.calverex.smart.sdk.ThingBaseSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ThingSmartSdkTest {

    @Test
    public void initKeepsTheApplicationEveryEntryPointHandsOut() {
        Application app = RuntimeEnvironment.getApplication();
        ThingSmartSdk.init(app);
        // assertSame compares identity, so a wrapping or different context would fail these
        // checks.
        assertSame(app, ThingSmartSdk.getApplication());
        assertSame(app, ThingBaseSdk.getApplication());
        assertSame(app, ThingSmartNetWork.getAppContext());
    }
}
