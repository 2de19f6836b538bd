/*
 * Lazily creates and caches one NsdManager and one NsdServiceBrowser inside the INSTANCE
 * singleton, so all callers share them; NsdUDPResolver takes its browser from here.
 */
package com.calverex.sdk.matter.discover;

import android.content.Context;
import android.net.nsd.NsdManager;

import androidx.core.content.ContextCompat;

import com.calverex.sdk.matterlib.NsdServiceBrowser;
import com.calverex.smart.android.base.ThingSmartSdk;

public enum NsdManagerInstance {

    INSTANCE;


    private static final String TAG = "thing_matter NsdManagerInstance";

    private NsdManager nsdManager;
    private NsdServiceBrowser serviceBrowser;

    public NsdManager getNsdManager(Context context) {
        if (nsdManager == null) {
            nsdManager = ContextCompat.getSystemService(ThingSmartSdk.getApplication(), NsdManager.class);
        }
        return nsdManager;
    }

    public NsdServiceBrowser getNsdManagerServiceBrowser(Context context) {
        if (serviceBrowser == null) {
            // The context passed on the first call builds the browser; later contexts are ignored.
            serviceBrowser = new NsdServiceBrowser(context);
        }
        return serviceBrowser;
    }

}
