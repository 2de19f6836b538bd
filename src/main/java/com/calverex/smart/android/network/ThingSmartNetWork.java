/*
 * A static class that cannot be instantiated, handing the Application from ThingSmartSdk to
 * networking code as a plain Context.
 */
package com.calverex.smart.android.network;

import android.content.Context;

import com.calverex.smart.android.base.ThingSmartSdk;

public final class ThingSmartNetWork {
    private ThingSmartNetWork() {
    }

    public static Context getAppContext() {
        return ThingSmartSdk.getApplication();
    }
}
