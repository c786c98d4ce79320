/*
 * Builds the upgrade url from the stored host URL, and spots logout urls by a case-insensitive
 * substring match.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import java.util.Locale;

public final class UrlUtils {

    private UrlUtils() {
    }

    public static boolean isLogout(String url) {
        return url.toLowerCase(Locale.ROOT).contains("logout");
    }

    public static String upgradeUrl() {
        return AppUtils.getHostUrl() + "/upgrade";
    }
}
