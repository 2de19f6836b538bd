/*
 * Treats a null context as denied, so a caller that asks before a context exists is told the
 * permission is missing.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionUtil {
    private PermissionUtil() {
    }

    public static boolean isPermissionDenied(Context context, String permission) {
        return context == null || context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED;
    }
}
