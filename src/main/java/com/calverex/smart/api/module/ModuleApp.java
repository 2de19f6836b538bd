/*
 * Subclasses decide what a routed url, with its Bundle and request code, leads to. The base class
 * holds no state.
 */
package com.calverex.smart.api.module;

import android.content.Context;
import android.os.Bundle;

/**
 * A module the app's router opens by url.
 */
public abstract class ModuleApp {
    public abstract void route(Context context, String url, Bundle bundle, int requestCode);
}
