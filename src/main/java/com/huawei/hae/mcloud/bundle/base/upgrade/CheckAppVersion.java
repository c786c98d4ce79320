/*
 * Asks the upgrade server whether a newer app version exists in one of three stores, and maps each
 * store's reply to a common version_status code. Each public entry point stores its arguments and
 * a store type (1, 2 or 3) in the inherited fields. It then validates, builds headers from those
 * fields and sends a GET to the upgrade URL. The reply is parsed into a store-specific bean,
 * translated, and passed to callback.onSuccess; validation, network and parsing errors end in
 * failureCallback. The network callbacks read the instance fields when the reply arrives, so a
 * second check started on the same instance before then changes the callback they report to.
 */
package com.huawei.hae.mcloud.bundle.base.upgrade;

import android.os.Build;
import android.text.TextUtils;

import com.huawei.hae.mcloud.bundle.base.common.Request;
import com.huawei.hae.mcloud.bundle.base.network.Network;
import com.huawei.hae.mcloud.bundle.base.network.callback.BeanCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.MamAppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.W3AppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.WeLinkAppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.MamAppCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.W3AppCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.WeLinkAppCallback;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.base.util.UrlUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckAppVersion extends BaseCheckVersion {

    /**
     * storeType 1 selects the W3 path, which is the only one that adds the client header in
     * buildRequest.
     */
    public void checkW3AppVersion(String appName, String appVersion, String client, String device, String lang, W3AppCallback callback) {
        this.storeType = 1;
        this.appName = appName;
        this.appVersion = appVersion;
        this.client = client;
        this.device = device;
        this.lang = lang;
        this.callback = callback;
        requestW3Store();
    }

    /**
     * storeType 2 makes buildRequest add a checkParams JSON header; client is neither set here nor
     * sent on this path.
     */
    public void checkMamAppVersion(String appName, String appVersion, String device, String lang, MamAppCallback callback) {
        this.storeType = 2;
        this.appName = appName;
        this.appVersion = appVersion;
        this.device = device;
        this.lang = lang;
        this.callback = callback;
        requestMamStore();
    }

    /**
     * storeType 3 takes the default branch in buildRequest, so only the common headers are sent.
     */
    public void checkWeLinkAppVersion(String appName, String appVersion, String device, String lang, WeLinkAppCallback callback) {
        this.storeType = 3;
        this.appName = appName;
        this.appVersion = appVersion;
        this.device = device;
        this.lang = lang;
        this.callback = callback;
        requestWeStore();
    }

    private void requestWeStore() {
        // Stops without sending when invalidArgument has already reported a failure.
        if (invalidArgument())
            return;
        Request request = buildRequest();

        // BeanCallback is given WeLinkAppVersion.class as the type the reply is delivered as.
        Network.get(request.url(), request.headers(), request.bodies(), new BeanCallback<WeLinkAppVersion>(WeLinkAppVersion.class) {
            @Override
            public void onSuccess(Map header, WeLinkAppVersion data) {

                // Mapping errors, such as a non-numeric status, end in onFailure 16001.
                try {
                    processWeLinkResponse(data);
                } catch (Exception e) {
                    MLog.p("Upgrade", "" + e);
                    failureCallback(callback, 16001, "response data is error.");
                }

            }

            @Override
            public void onFailure(int code, String msg) {
                // Network errors pass on the code and message from the network layer unchanged.
                failureCallback(callback, code, msg);
            }
        });

    }

    private void processWeLinkResponse(WeLinkAppVersion data) {

        // Only a top-level status of "1" counts as success; any other value, including null,
        // reports data.msg as a 16001 failure.
        if ("1".equals(data.status)) {

            // map the store's status to the common version status
            switch (Integer.parseInt(data.result.status)) {
                // For example, result.status "3" gives 103 and "-1" gives 104. A value not listed
                // leaves version_status untouched, and a non-numeric one throws into the caller's
                // catch.
                case -2:
                case -1:
                case 0:
                case 5:
                case 9:
                    data.version_status = 104;
                    break;
                case 1:
                    data.version_status = 101;
                    break;
                case 2:
                    data.version_status = 102;
                    break;
                case 3:
                case 4:
                case 8:
                    data.version_status = 103;
                    break;

            }
            callback.onSuccess(data);
        } else {
            failureCallback(callback, 16001, data.msg);
        }
    }

    private void requestW3Store() {

        // client is checked before the shared argument checks, because only the W3 path needs it.
        if (StringUtils.isEmpty(client)) {
            String msg = "The params of client can not be null";
            failureCallback(callback, 16001, msg);
            return;
        }
        if (invalidArgument())
            return;

        Request request = buildRequest();

        Network.get(request.url(), request.headers(), request.bodies(), new BeanCallback<W3AppVersion>(W3AppVersion.class) {
            @Override
            public void onSuccess(Map header, W3AppVersion data) {

                try {
                    processW3Response(data);
                } catch (Exception e) {
                    MLog.p("Upgrade", "" + e);
                    failureCallback(callback, 16001, "response data is error.");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                BaseCheckVersion.failureCallback(callback, code, msg);
            }
        });

    }

    private void requestMamStore() {
        if (invalidArgument())
            return;

        Request request = buildRequest();

        // The MAM store answers with an array and only its first element is used; an empty array
        // throws into the catch below and ends in 16001.
        Network.get(request.url(), request.headers(), request.bodies(), new BeanCallback<MamAppVersion[]>(MamAppVersion[].class) {
            @Override
            public void onSuccess(Map header, MamAppVersion[] data) {

                try {
                    processMamResponse(data[0]);
                } catch (Exception e) {
                    MLog.p("Upgrade", "" + e);
                    failureCallback(callback, 16001, "response data is error.");
                }
            }

            @Override
            public void onFailure(int code, String msg) {
                failureCallback(callback, code, msg);
            }
        });

    }

    private void processMamResponse(MamAppVersion mamAppVersion) {
        MLog.p("Upgrade", "CheckAppVersion.requestMamStore: " + mamAppVersion);
        // bundleId carries the store's result: "0" and "-2" give 101, "-1" gives 104, and any
        // other value, including null, gives 102.
        if ("0".equals(mamAppVersion.bundleId)) {

            mamAppVersion.version_status = 101;
        } else if ("-1".equals(mamAppVersion.bundleId)) {

            mamAppVersion.version_status = 104;
        } else if ("-2".equals(mamAppVersion.bundleId)) {
            mamAppVersion.version_status = 101;
        } else {
            mamAppVersion.version_status = 102;
        }

        callback.onSuccess(mamAppVersion);

    }

    private void processW3Response(W3AppVersion data) {
        // For example, status "1" with MS_LATEST_VERSION 0 gives 102, and status "0" with 1 gives
        // 104. Any other status or flag leaves version_status untouched, yet onSuccess is still
        // called.
        if ("1".equals(data.status)) {
            if (data.MS_LATEST_VERSION == 0) {
                data.version_status = 102;
            } else if (data.MS_LATEST_VERSION == 1) {
                data.version_status = 101;
            }
        } else if ("0".equals(data.status)) {
            if (data.MS_LATEST_VERSION == 0) {
                data.version_status = 103;
            } else if (data.MS_LATEST_VERSION == 1) {
                data.version_status = 104;
            }
        }
        callback.onSuccess(data);
    }

    private Request buildRequest() {
        Map<String, String> headMap;
        // Every store starts from structHeader. Type 1 adds client, type 2 adds checkParams, and
        // any other type, including 3, sends the common headers only.
        switch (storeType) {
            case 1:
                headMap = structHeader();
                headMap.put("client", client);
                break;
            case 2:
                headMap = generateMamAppInfo(structHeader());
                break;
            default:
                headMap = structHeader();
                break;
        }
        // Only headers and the upgrade URL are set on the builder here; no body values are added.
        return new Request.Builder().headers(headMap).url(UrlUtils.upgradeUrl()).build();
    }

    /**
     * Builds the headers common to all stores. os is the device's API level, and an empty device
     * or lang falls back to "3" or "zh".
     */
    private Map<String, String> structHeader() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("aliasName", appName);
        params.put("reqStoreType", String.valueOf(storeType));
        params.put("appVCode", appVersion);
        params.put("os", String.valueOf(Build.VERSION.SDK_INT));
        params.put("device", TextUtils.isEmpty(device) ? "3" : device);
        params.put("lang", TextUtils.isEmpty(lang) ? "zh" : lang);
        return params;
    }

    /**
     * Wraps the single app as a one-entry bundleVersionList with osTarget "0", using appVersion as
     * both version and buildCode. The JSON text is added to the given map, which is returned.
     */
    private Map<String, String> generateMamAppInfo(Map<String, String> headParams) {

        JSONObject checkParams = new JSONObject();
        JSONObject bundleVersion = new JSONObject();
        JSONArray bundleVersionList = new JSONArray();
        try {
            bundleVersion.put("bundleName", appName);
            bundleVersion.put("version", appVersion);
            bundleVersion.put("buildCode", appVersion);
            bundleVersionList.put(bundleVersion);
            checkParams.put("osTarget", "0");
            checkParams.put("bundleVersionList", bundleVersionList);
        } catch (JSONException e) {
            MLog.w("Upgrade", "CheckAppVersion.generateMamAppInfo", e);
        }
        headParams.put("checkParams", checkParams.toString());
        return headParams;
    }
}
