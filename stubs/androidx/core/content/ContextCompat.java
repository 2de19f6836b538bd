/*
 * Stand-in for androidx.core's ContextCompat (served only as an AAR, which Maven cannot put on a
 * class path). Only the member the project calls.
 */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static <T> T getSystemService(Context context, Class<T> serviceClass) {
        // Unlike androidx, this stub has no fallback for older platforms.
        return context.getSystemService(serviceClass);
    }
}
