package com.alvolor.sharedlibs;

import android.content.Context;

/**
 * String values in a named SharedPreferences file, one file per plug-in.
 */
public final class UserPreferences {
    public static String getString(Context context, String preferencesName, String key, String defaultValue) {
        return context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).getString(key, defaultValue);
    }

    /**
     * A missing key gives null.
     */
    public static String getString(Context context, String preferencesName, String key) {
        return getString(context, preferencesName, key, null);
    }

    public static void setString(Context context, String preferencesName, String key, String value) {
        context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }
}
