/*
 * Stores the application in a volatile field, so other threads see it after init; before init,
 * getApplication returns null, and a second init replaces the stored application.
 */
package com.calverex.smart.android.base;

import android.app.Application;

/**
 * The SDK's start. An app calls {@link #init(Application)} once; the other entry points read the
 * application kept here.
 */
public final class ThingSmartSdk {
    private static volatile Application application;

    private ThingSmartSdk() {
    }

    public static void init(Application app) {
        application = app;
    }

    public static Application getApplication() {
        return application;
    }
}
