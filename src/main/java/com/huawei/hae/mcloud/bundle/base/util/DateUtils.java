/*
 * Formats the current local time to the millisecond. It builds a new SimpleDateFormat on each
 * call, since that class is not thread-safe.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class DateUtils {

    private DateUtils() {
    }

    public static String getCurrentTime() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
    }
}
