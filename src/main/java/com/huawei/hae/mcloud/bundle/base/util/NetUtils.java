/*
 * Reports whether the active network is connected, and its type name, using ConnectivityManager
 * through the context set by AppUtils.init.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {

    private NetUtils() {
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) AppUtils.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the device has no default network.
        return cm.getActiveNetworkInfo();
    }

    public static boolean isAvailableNetwork() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }

    /**
     * "WIFI", "MOBILE" and so on for a connected network, "NONE" without one.
     */
    public static String getNetworkType() {
        NetworkInfo info = activeNetwork();
        // A network that exists but is still connecting also gives "NONE".
        return info != null && info.isConnected() ? info.getTypeName() : "NONE";
    }
}
