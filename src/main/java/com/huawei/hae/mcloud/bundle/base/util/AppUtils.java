/*
 * Keeps the context given to init in a static field and reads from it what the rest of the library
 * needs: the stored server URL, package and device details, the cache folder and the debug flag.
 * Every method that touches sContext fails until init has run, so the host app calls init before
 * anything else. It also holds small helpers for OkHttp requests and headers, for settings keys
 * per group and for log text.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.huawei.hae.mcloud.bundle.base.network.callback.NetworkCallback;

import java.io.File;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import okhttp3.Headers;
import okhttp3.Request;

/**
 * The application context and what the library reads from it. init must be the host app's first call.
 */
public final class AppUtils {

    /**
     * Null until init runs. It is set to the application context, so an Activity passed to init is
     * not the one kept.
     */
    private static Context sContext;

    private AppUtils() {
    }

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * The server's base URL, stored by the host app under "hostUrl".
     */
    public static String getHostUrl() {
        // Null when the host app has never stored a value under this key.
        return SPUtils.getString(sContext, "hostUrl", null);
    }

    /**
     * For example, buildEnd(String.class, "trim", 1, "a") gives "String.trim end: [1, a]".
     */
    public static String buildEnd(Class c, String method, Object... values) {
        return c.getSimpleName() + "." + method + " end: " + Arrays.toString(values);
    }

    public static boolean callbackIsInMainThread(NetworkCallback callback) {
        // Compares the calling thread's looper with the main one. A thread without a looper gets
        // null here, so the result is false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public static File getNetworkCachePath() {
        return new File(sContext.getCacheDir(), "network");
    }

    public static boolean isProduct() {
        // True only when the build lacks FLAG_DEBUGGABLE, as release builds do.
        return (sContext.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0;
    }

    public static boolean onlyIfCached(Request request) {
        return request.cacheControl().onlyIfCached();
    }

    public static boolean needCookie(Headers headers) {
        // A missing header gives null, and equalsIgnoreCase(null) is false. "TRUE" and "True"
        // count as true.
        return "true".equalsIgnoreCase(headers.get("needCookie"));
    }

    public static String getTraceId() {
        // A fresh random UUID on each call, so two requests never share one.
        return UUID.randomUUID().toString();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getDeviceId() {
        return Settings.Secure.getString(sContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getStringFromMetaData(String key) {
        try {
            Bundle metaData = sContext.getPackageManager()
                    .getApplicationInfo(sContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
            // Null when the app has no meta-data at all or has none under this key.
            return metaData == null ? null : metaData.getString(key);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getAppName() {
        return sContext.getApplicationInfo().loadLabel(sContext.getPackageManager()).toString();
    }

    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        // Gives an empty string rather than null when the package info can't be read.
        return info == null ? "" : info.versionName;
    }

    public static String getVersionCode() {
        PackageInfo info = getPackageInfo();
        // The integer versionCode as text, for example "15". It is empty when the package info is
        // unavailable.
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    private static PackageInfo getPackageInfo() {
        try {
            return sContext.getPackageManager().getPackageInfo(sContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * One settings key per group: the prefix alone for no group, else prefix_group.
     */
    public static String buildKey(String prefix, String group) {
        // For example, ("cookie", "work") gives "cookie_work", while ("cookie", null) or
        // ("cookie", "") gives "cookie". CookieUtils builds its keys this way.
        return StringUtils.isEmpty(group) ? prefix : prefix + "_" + group;
    }

    public static boolean isArmCPU() {
        // The first entry of SUPPORTED_ABIS is the ABI the device prefers, such as arm64-v8a.
        return Build.SUPPORTED_ABIS[0].startsWith("arm");
    }
}
