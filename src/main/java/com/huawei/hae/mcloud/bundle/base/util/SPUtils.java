/*
 * Reads and writes the private SharedPreferences file named by FILE_NAME. The type of the value
 * being written, or of the default being read, decides which typed call is used. put and remove go
 * through apply, so readers see the change at once and it reaches disk later.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's one settings file.
 */
public final class SPUtils {

    private static final String FILE_NAME = "mcloud_bundle_base";

    private SPUtils() {
    }

    private static SharedPreferences sp(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return sp(context).getString(key, defaultValue);
    }

    /**
     * Stores a String, Integer, Long or Boolean as such.
     */
    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = sp(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            // Any other type goes to putString, so the value must be a String or null.
            editor.putString(key, (String) value);
        }
        editor.apply();
    }

    public static void remove(Context context, String key) {
        sp(context).edit().remove(key).apply();
    }

    /**
     * Reads with the application context a value of the default's type.
     */
    public static Object get(String key, Object defaultValue) {
        // Unlike the other methods, this one takes its context from AppUtils.init, which must have
        // run first.
        SharedPreferences sp = sp(AppUtils.getContext());
        if (defaultValue instanceof Integer) {
            return sp.getInt(key, (Integer) defaultValue);
        } else if (defaultValue instanceof Long) {
            return sp.getLong(key, (Long) defaultValue);
        } else if (defaultValue instanceof Boolean) {
            return sp.getBoolean(key, (Boolean) defaultValue);
        }
        // A null default also lands here. Reading a key that was stored with another type throws
        // ClassCastException.
        return sp.getString(key, (String) defaultValue);
    }
}
