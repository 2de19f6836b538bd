/*
 * Static wrappers over one private SharedPreferences file, which is fetched from the SDK's
 * application on every call, so the application must be set before first use. Writes use apply, so
 * they return before the data reaches disk. getString returns null for a missing key, and keys
 * returns a copy of the current key set.
 */
package com.calverex.sdk.matterlib;

import android.content.Context;
import android.content.SharedPreferences;

import com.calverex.smart.android.base.ThingSmartSdk;

import java.util.HashSet;
import java.util.Set;

/**
 * The SDK's key-value cache, kept in the app's SharedPreferences.
 */
public final class CacheStore {
    private static final String NAME = "thing_matter_cache";

    private CacheStore() {
    }

    private static SharedPreferences preferences() {
        return ThingSmartSdk.getApplication().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static void putString(String key, String value) {
        preferences().edit().putString(key, value).apply();
    }

    public static String getString(String key) {
        return preferences().getString(key, null);
    }

    public static void remove(String key) {
        preferences().edit().remove(key).apply();
    }

    public static Set<String> keys() {
        return new HashSet<>(preferences().getAll().keySet());
    }
}
