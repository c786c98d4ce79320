/*
 * Asks the upgrade server for newer versions of a list of plugins in the WeLink or MAM store, and
 * marks each plugin with a common version_status code. Both entry points store their arguments in
 * the inherited fields with storeType 3 or 2, then call request, which validates, builds headers
 * and sends a GET. The reply is read as raw text and parsed with Gson by the store-specific
 * handler. The mapped result goes to callback.onSuccess, and errors end in failureCallback. As
 * with the app check, the network callback reads the instance fields when the reply arrives, so
 * reusing an instance before then changes what it sees.
 */
package com.huawei.hae.mcloud.bundle.base.upgrade;

import android.os.Build;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.huawei.hae.mcloud.bundle.base.common.Request;
import com.huawei.hae.mcloud.bundle.base.network.Network;
import com.huawei.hae.mcloud.bundle.base.network.callback.InputStreamCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.MamPluginVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.WeLinkPluginVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.MamPluginCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.WeLinkPluginCallback;
import com.huawei.hae.mcloud.bundle.base.util.IOUtils;
import com.huawei.hae.mcloud.bundle.base.util.UrlUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckPluginVersion extends BaseCheckVersion {

    /**
     * storeType 3 selects the WeLink handler and headers without checkParams.
     */
    public void checkWeLinkPluginVersion(String appName, String appVersion, List<Map<String, String>> pluginList, String device, String lang, WeLinkPluginCallback callback) {
        this.storeType = 3;
        this.appName = appName;
        this.appVersion = appVersion;
        this.pluginList = pluginList;
        this.device = device;
        this.lang = lang;
        this.callback = callback;
        request();
    }

    /**
     * storeType 2 selects the MAM handler and adds the checkParams header built from pluginList.
     */
    public void checkMamPluginVersion(String appName, String appVersion, List<Map<String, String>> pluginList, String device, String lang, MamPluginCallback callback) {
        this.storeType = 2;
        this.appName = appName;
        this.appVersion = appVersion;
        this.pluginList = pluginList;
        this.device = device;
        this.lang = lang;
        this.callback = callback;
        request();
    }

    private void request() {

        if (invalidArgument())
            return;

        // An empty plugin list is rejected as well as a null one, after the shared appName and
        // appVersion checks.
        if (pluginList == null || pluginList.isEmpty()) {
            String msg = "The params of pluginList can not be null";
            failureCallback(callback, 16001, msg);
            return;
        }

        Request request = buildRequest();

        Network.get(request.url(), request.headers(), request.bodies(), new InputStreamCallback() {
            @Override
            public void onSuccess(Map<String, String> header, InputStream in) {
                // The body is read as text so each store can parse its own shape. An empty reply
                // is reported as 16001 before any parsing.
                String dataStr = IOUtils.streamToString(in);
                MLog.p("Upgrade", "CheckPluginVersion.request:" + dataStr);
                if (TextUtils.isEmpty(dataStr)) {
                    String info = "response data is null.";
                    failureCallback(callback, 16001, info);
                    return;
                }

                // Any storeType other than 2 is handled as WeLink.
                if (storeType == 2)
                    processMamResponse(dataStr);
                else
                    processWeLinkResponse(dataStr);
            }

            @Override
            public void onFailure(int code, String msg) {
                failureCallback(callback, code, msg);
            }
        });

    }

    private void processWeLinkResponse(String dataStr) {
        try {
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            WeLinkPluginVersion wePluginVersion = gson.fromJson(dataStr, WeLinkPluginVersion.class);
            // Only status "1" is success; an empty result list still reaches onSuccess unchanged.
            if ("1".equals(wePluginVersion.status)) {
                if (wePluginVersion.result.size() > 0) {
                    for (int i = 0; i < wePluginVersion.result.size(); i++) {
                        // map the store's status to the common version status
                        switch (Integer.parseInt(wePluginVersion.result.get(i).status)) {
                            // For example, "1" gives 101, "8" gives 102 and "4" gives 103.
                            // Unlisted values leave version_status untouched, and a non-numeric
                            // one lands in the catch as 16001.
                            case -2:
                            case -1:
                            case 0:
                            case 1:
                            case 5:
                            case 9:
                                wePluginVersion.result.get(i).version_status = 101;
                                break;
                            case 2:
                            case 3:
                            case 8:
                                wePluginVersion.result.get(i).version_status = 102;
                                break;
                            case 4:
                                wePluginVersion.result.get(i).version_status = 103;
                                break;
                        }
                    }
                }
                callback.onSuccess(wePluginVersion);
            } else {
                failureCallback(callback, 16001, wePluginVersion.msg);
            }
        } catch (Exception e) {
            String info = "response data is error.";
            failureCallback(callback, 16001, info);
            MLog.w("Upgrade", "CheckPluginVersion.processWeLinkResponse", e);
        }
    }

    private void processMamResponse(String dataStr) {

        try {
            // an object instead of an array carries an error
            Object json = new JSONTokener(dataStr).nextValue();
            if (json instanceof JSONObject) {
                // errorInfo becomes the failure message; optString gives an empty string when the
                // key is absent.
                JSONObject errorObj = new JSONObject(dataStr);
                String errorInfo = errorObj.optString("errorInfo");
                failureCallback(callback, 16001, errorInfo);
                return;
            }
            Type listType = new TypeToken<List<MamPluginVersion>>() {
            }.getType();
            Gson gson = new GsonBuilder().disableHtmlEscaping().create();
            List<MamPluginVersion> listVersion = gson.fromJson(dataStr, listType);
            // An empty array is reported as 16001 rather than delivered as an empty success.
            if (listVersion.size() > 0) {
                int status = 0;
                for (int i = 0; i < listVersion.size(); i++) {
                    // bundleId is parsed as a number; null or non-numeric values throw into the
                    // catch below.
                    status = Integer.parseInt(listVersion.get(i).bundleId);
                    switch (status) {
                        case 0:
                            listVersion.get(i).version_status = 101;
                            break;
                        case -1:
                            listVersion.get(i).version_status = 104;
                            break;
                        case -2:
                            listVersion.get(i).version_status = 101;
                            break;
                        // Every other value gives 102, except 2, which gives 103; for example,
                        // bundleId "5" gives 102.
                        default:
                            listVersion.get(i).version_status = 102;
                            if (status == 2) {
                                listVersion.get(i).version_status = 103;
                            }
                            break;
                    }
                }

                callback.onSuccess(listVersion);
            } else {
                String info = "response data is error.";
                failureCallback(callback, 16001, info);
            }
        } catch (Exception e) {
            String info = "response data is error.";
            failureCallback(callback, 16001, info);
            MLog.w("Upgrade", "CheckPluginVersion.processMamResponse", e);
        }
    }

    private Request buildRequest() {
        Map<String, String> headMap = null;
        // The two entry points set storeType to 3 or 2, the only cases handled. Both start from
        // structHeader, and MAM adds checkParams on top.
        switch (storeType) {
            case 3:
                headMap = structHeader();
                break;
            case 2:
                headMap = structCheckParams(structHeader());
                break;
        }
        return new Request.Builder().headers(headMap).url(UrlUtils.upgradeUrl()).build();
    }

    /**
     * Besides the common headers, the whole pluginList is sent as JSON in installParas, wrapped as
     * an object under the key paras. An empty device or lang falls back to "3" or "zh".
     */
    private Map<String, String> structHeader() {
        Map<String, String> params = new HashMap<String, String>();
        params.put("aliasName", appName);
        params.put("reqStoreType", String.valueOf(storeType));
        params.put("appVCode", appVersion);
        Map<String, List<Map<String, String>>> installParas = new HashMap<String, List<Map<String, String>>>();
        installParas.put("paras", pluginList);

        params.put("installParas", new GsonBuilder().create().toJson(installParas));
        params.put("os", String.valueOf(Build.VERSION.SDK_INT));
        params.put("device", TextUtils.isEmpty(device) ? "3" : device);
        params.put("lang", TextUtils.isEmpty(lang) ? "zh" : lang);
        return params;
    }

    /**
     * Each plugin map supplies aliasName as bundleName and ver as both version and buildCode. For
     * example, two plugins give a two-entry bundleVersionList next to the app's alias and version
     * code.
     */
    private Map<String, String> structCheckParams(Map<String, String> headParams) {
        JSONObject checkParams = new JSONObject();
        JSONArray bundleVersionList = new JSONArray();
        try {
            checkParams.put("osTarget", "0");
            checkParams.put("appAlias", appName);
            checkParams.put("appVersionCode", appVersion);
            for (int i = 0; i < pluginList.size(); i++) {
                JSONObject bundleVersion = new JSONObject();
                bundleVersion.put("bundleName", pluginList.get(i).get("aliasName"));
                bundleVersion.put("version", pluginList.get(i).get("ver"));
                bundleVersion.put("buildCode", pluginList.get(i).get("ver"));
                bundleVersionList.put(bundleVersion);
            }
            checkParams.put("bundleVersionList", bundleVersionList);
        } catch (Exception e) {
            MLog.w("Upgrade", "", e);
        }
        headParams.put("checkParams", checkParams.toString());
        return headParams;
    }
}
