/*
 * Holds at most one dialog reference. show replaces the reference without dismissing an earlier
 * dialog. hide clears the reference before dismissing, so a second hide does nothing.
 */
package com.calverex.sdk.matterlib;

import android.app.Dialog;

/**
 * The loading dialog an app may show while a pairing runs; pairing hides it when it finishes.
 */
public final class LoadingHelper {
    private static final LoadingHelper INSTANCE = new LoadingHelper();

    private volatile Dialog dialog;

    private LoadingHelper() {
    }

    public static LoadingHelper getInstance() {
        return INSTANCE;
    }

    public void show(Dialog loading) {
        dialog = loading;
        loading.show();
    }

    public void hide() {
        Dialog current = dialog;
        dialog = null;
        if (current != null) {
            current.dismiss();
        }
    }
}
