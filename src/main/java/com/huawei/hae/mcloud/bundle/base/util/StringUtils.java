/*
 * Small string helpers: null-safe emptiness checks, formatting in the default locale, and a
 * shortcut that throws.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import java.util.Locale;

public final class StringUtils {

    private StringUtils() {
    }

    public static String formatWithDefault(String format, Object... args) {
        // Uses the device's default locale, so number formatting such as the decimal separator
        // follows the device.
        return String.format(Locale.getDefault(), format, args);
    }

    public static String null2String(String value) {
        return value == null ? "" : value;
    }

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    /**
     * True when every value is non-empty.
     */
    public static boolean isNotEmpty(String... values) {
        // With no arguments nothing can fail, so the result is true.
        for (String value : values) {
            if (isEmpty(value)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isEmptyOrZero(String value) {
        // Only exactly "0" counts; "00" and " 0" do not.
        return isEmpty(value) || "0".equals(value);
    }

    public static boolean isNotEmptyNorZero(String value) {
        return !isEmptyOrZero(value);
    }

    public static void illegalArgument(String message) {
        // Always throws, so code after a call never runs.
        throw new IllegalArgumentException(message);
    }
}
