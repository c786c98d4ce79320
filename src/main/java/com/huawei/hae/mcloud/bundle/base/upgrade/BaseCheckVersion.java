/*
 * Holds the request fields shared by the app and plugin version checks, plus the common validation
 * and failure reporting they use. Subclasses fill the public fields, call invalidArgument before
 * sending, and route errors through failureCallback.
 */
package com.huawei.hae.mcloud.bundle.base.upgrade;

import com.huawei.hae.mcloud.bundle.base.common.Callback;
import com.huawei.hae.mcloud.bundle.base.util.DateUtils;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.util.List;
import java.util.Map;

public class BaseCheckVersion {

    public String appName;
    public String appVersion;
    public Callback callback;
    public int storeType;
    public List<Map<String, String>> pluginList;
    public String client;
    public String device;
    public String lang;

    /**
     * Returns true once it has reported a 16001 failure for an empty appName or appVersion, so
     * callers must stop on true. appName is checked first, so only one failure is sent.
     */
    public boolean invalidArgument() {
        if (callback == null)
            StringUtils.illegalArgument("The params of callback can not be null");
        if (StringUtils.isEmpty(appName)) {
            String msg = "The params of appName can not be null";
            failureCallback(callback, 16001, msg);
            return true;
        }
        if (StringUtils.isEmpty(appVersion)) {
            String msg = "The params of appVersion can not be null";
            failureCallback(callback, 16001, msg);
            return true;
        }

        return false;
    }

    /**
     * Logs the code and message, hands them to the callback's onFailure, then logs the finish
     * time.
     */
    public static void failureCallback(Callback callback, int errorCode, String msg) {
        MLog.p("Upgrade", StringUtils.formatWithDefault("BaseCheckVersion:code = %d,message = %s", errorCode, msg));
        callback.onFailure(errorCode, msg);
        MLog.p("Upgrade", "BaseCheckVersion endTime:" + DateUtils.getCurrentTime());
    }
}
