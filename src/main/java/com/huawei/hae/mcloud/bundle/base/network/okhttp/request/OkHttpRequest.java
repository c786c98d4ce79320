/*
 * Builds an OkHttp Request from the builder's settings and pairs it with timeouts and a retry
 * count read from the headers. build() takes the timeout keys out of the header map, fills default
 * headers and copies the rest onto the request, then builds the URL from params, may rewrite its
 * host, and chooses a body by method. The header map given to headers() is changed in place:
 * timeout keys and tag are removed before copying and not sent, while offset, length and
 * Content-Type are removed only later while the body is made, after they were copied.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp.request;

import android.text.TextUtils;

import com.huawei.hae.mcloud.bundle.base.network.NetworkProgress;
import com.huawei.hae.mcloud.bundle.base.network.callback.NetworkCallback;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.MapUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

public final class OkHttpRequest {
    private final Request request;
    /**
     * Holds connectTimeout, readTimeout and writeTimeout (0 when absent) and retryNumber (2 when
     * absent), as filled by getTimeout.
     */
    private Map<String, Long> httpTimeout;

    private OkHttpRequest(Map<String, Long> httpTimeout, Request request) {
        this.httpTimeout = httpTimeout;
        this.request = request;
    }

    public Map<String, Long> getHttpTimeout() {
        return httpTimeout;
    }

    public Request getRequest() {
        return request;
    }

    public static class Builder {
        private static final MediaType MEDIA_TYPE_STREAM = MediaType.parse("application/octet-stream");
        private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
        private static final MediaType MEDIA_TYPE_FORM = MediaType.parse("application/x-www-form-urlencoded");
        private Map<String, String> mParams;
        private Map<String, String> mHeaders;
        private Map<String, String> mFormHeaders;
        private String mBody;
        private String mUrl;
        /**
         * Package-private method() lets any string in; build() turns any value other than POST,
         * FORM, DELETE or PUT into a GET.
         */
        private String mMethod = "GET";
        private File mFile;
        private File[] mFiles;
        private Map<String, File> mFilesMap;
        private Map<String, String> mDatas;
        private NetworkProgress mNetworkProgress;

        public Builder url(String url) {
            mUrl = url;
            return this;
        }

        Builder method(String method) {
            mMethod = method;
            return this;
        }

        public Builder get() {
            return method("GET");
        }

        public Builder post() {
            return method("POST");
        }

        public Builder delete() {
            return method("DELETE");
        }

        public Builder put() {
            return method("PUT");
        }

        /**
         * FORM is sent as a POST; it differs from post() only in the media type of an empty body.
         */
        public Builder form() {
            return method("FORM");
        }

        public Builder params(Map<String, String> params) {
            mParams = params;
            return this;
        }

        public Builder headers(Map<String, String> headers) {
            mHeaders = headers;
            return this;
        }

        /**
         * Sets form fields, despite the parameter name; they become the body only when no files,
         * parts or single file are set.
         */
        public Builder body(Map<String, String> formHeaders) {
            mFormHeaders = formHeaders;
            return this;
        }

        public Builder body(String body) {
            mBody = body;
            return this;
        }

        public Builder files(File[] files) {
            mFiles = files;
            return this;
        }

        public Builder files(Map<String, File> filesMap) {
            mFilesMap = filesMap;
            return this;
        }

        public Builder file(File file) {
            mFile = file;
            return this;
        }

        public Builder datas(Map<String, String> datas) {
            mDatas = datas;
            return this;
        }

        public Builder progress(NetworkProgress networkProgress) {
            mNetworkProgress = networkProgress;
            return this;
        }

        /**
         * Only a callback that also implements NetworkProgress is kept; otherwise any progress
         * listener set earlier stays.
         */
        public Builder progress(NetworkCallback networkCallback) {
            if (networkCallback != null && networkCallback instanceof NetworkProgress) {
                mNetworkProgress = (NetworkProgress) networkCallback;
            }
            return this;
        }

        public OkHttpRequest build() {
            Request.Builder requestBuilder = new Request.Builder();
            // Taken out of the headers before they are copied, so they are not sent.
            Map<String, Long> timeout = getTimeout();
            dealHeaders(requestBuilder);
            formatParams(requestBuilder);
            // Only POST, FORM and PUT carry a body, so body settings are ignored for DELETE and
            // GET.
            if ("POST".equals(mMethod) || "FORM".equals(mMethod)) {
                return new OkHttpRequest(timeout, requestBuilder.post(requestBody()).build());
            } else if ("DELETE".equals(mMethod)) {
                return new OkHttpRequest(timeout, requestBuilder.delete().build());
            } else if ("PUT".equals(mMethod)) {
                return new OkHttpRequest(timeout, requestBuilder.put(requestBody()).build());
            } else {
                return new OkHttpRequest(timeout, requestBuilder.get().build());
            }
        }

        /**
         * 头中有offset和length时按块上传文件，否则上传整个文件
         *
         * @param file 文件对象
         */
        private RequestBody fileBody(File file) {
            RequestBody requestBody;
            // Both keys must be present. They are removed on first use, so in a multi-file upload
            // only the first file gets the block body and the rest are sent whole.
            if (mHeaders != null && mHeaders.containsKey("offset") && mHeaders.containsKey("length")) {
                long offset = getValueAndRemoveFromMap(mHeaders, "offset", 0L);
                long length = getValueAndRemoveFromMap(mHeaders, "length", 0L);
                requestBody = new BlockRequestBody(file, offset, length, MEDIA_TYPE_STREAM);
            } else {
                requestBody = new FileRequestBody(file, MEDIA_TYPE_STREAM);
            }
            return requestBody;
        }

        private RequestBody requestBody() {
            RequestBody requestBody;
            // Body precedence: named files or data parts, then the file array, then the single
            // file, then form fields, then the string body, else an empty body.
            if (!MapUtils.isEmpty(mFilesMap) || !MapUtils.isEmpty(mDatas)) {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                if (!MapUtils.isEmpty(mDatas)) {
                    for (Map.Entry<String, String> entry : mDatas.entrySet()) {
                        builder.addFormDataPart(entry.getKey(), entry.getValue());
                    }
                }
                if (!MapUtils.isEmpty(mFilesMap)) {
                    for (Map.Entry<String, File> entry : mFilesMap.entrySet()) {
                        File file = entry.getValue();
                        // The map key names the part and the file's own name is sent as its
                        // filename.
                        builder.addFormDataPart(entry.getKey(), file.getName(), fileBody(file));
                    }
                }
                requestBody = builder.build();
            } else if (mFiles != null && mFiles.length > 0) {
                MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
                for (File file : mFiles) {
                    // Each file's own name serves as both part name and filename, so two files
                    // with the same name give two parts with one name.
                    builder.addFormDataPart(file.getName(), file.getName(), fileBody(file));
                }
                requestBody = builder.build();
            } else if (mFile != null) {
                requestBody = fileBody(mFile);
            } else if (mFormHeaders != null && !mFormHeaders.isEmpty()) {
                FormBody.Builder formBuilder = new FormBody.Builder();
                for (Map.Entry<String, String> entry : mFormHeaders.entrySet()) {
                    // addEncoded expects keys and values already URL-encoded; they are not encoded
                    // here.
                    formBuilder.addEncoded(StringUtils.null2String(entry.getKey()), StringUtils.null2String(entry.getValue()));
                }
                requestBody = formBuilder.build();
            } else if (mBody != null) {
                // The Content-Type header chooses the media type, JSON otherwise; it was already
                // copied as a header before this removal.
                requestBody = RequestBody.create(getContentType(mHeaders, MEDIA_TYPE_JSON), mBody);
            } else {
                requestBody = emptyRequestBody();
            }
            // The progress wrapper goes around whichever body was chosen, including an empty one.
            return mNetworkProgress != null ? new ProgressRequestBody(requestBody, mNetworkProgress) : requestBody;
        }

        private RequestBody emptyRequestBody() {
            // An empty FORM body is typed as form-urlencoded; other empty bodies carry no media
            // type.
            return "FORM".equals(mMethod) ? RequestBody.create(MEDIA_TYPE_FORM, new byte[0]) : RequestBody.create(null, new byte[0]);
        }

        private Map<String, Long> getTimeout() {
            Map<String, Long> timeouts = new HashMap<>();
            // An unparsable value is logged and gives 0 here, and the key is still removed from
            // the headers.
            timeouts.put("connectTimeout", getValueAndRemoveFromMap(mHeaders, "connectTimeout", 0L));
            timeouts.put("readTimeout", getValueAndRemoveFromMap(mHeaders, "readTimeout", 0L));
            timeouts.put("writeTimeout", getValueAndRemoveFromMap(mHeaders, "writeTimeout", 0L));
            timeouts.put("retryNumber", getValueAndRemoveFromMap(mHeaders, "retryNumber", 2L));
            return timeouts;
        }


        private MediaType getContentType(Map<String, String> headers, MediaType mediaType) {
            // The null default selects the String overload, so the header value is taken as given.
            String contentType = getValueAndRemoveFromMap(headers, "Content-Type", null);
            return (contentType != null) ? MediaType.parse(contentType) : mediaType;
        }

        private void dealHeaders(Request.Builder requestBuilder) {
            // Runs first so mHeaders is non-null for the loop below.
            defaultHeaders();
            // tag becomes the request tag and is not sent as a header; it is null when absent.
            requestBuilder.tag(getValueAndRemoveFromMap(mHeaders, "tag", null));
            for (Map.Entry<String, String> entry : mHeaders.entrySet()) {
                requestBuilder.addHeader(entry.getKey(), StringUtils.null2String(entry.getValue()));
            }
        }

        private void defaultHeaders() {
            if (mHeaders == null) {
                mHeaders = new HashMap<>();
            }
            //目标端
            if (!mHeaders.containsKey("osTarget")) {
                // Caller values win for most keys; traceId and larkStartTime are replaced on every
                // build.
                mHeaders.put("osTarget", "0");
            }
            //请求跟踪ID
            mHeaders.remove("traceId");
            // A caller-supplied traceId is dropped and a new one is set each build.
            mHeaders.put("traceId", AppUtils.getTraceId());
            //国际化语言
            if (!mHeaders.containsKey("lang")) {
                mHeaders.put("lang", AppUtils.getLanguage());
            }
            //设备ID
            if (!mHeaders.containsKey("uuid")) {
                mHeaders.put("uuid", AppUtils.getDeviceId());
            }
            //设置是否需要cookie
            if (!mHeaders.containsKey("needCookie")) {
                // CookieInterceptor reads this header to decide whether to add cookies, then
                // strips it before sending.
                mHeaders.put("needCookie", "true");
            }
            //appName优先取meta-data中的appAlias
            if (!mHeaders.containsKey("appAlias")) {
                String appName = AppUtils.getStringFromMetaData("appAlias");
                if (TextUtils.isEmpty(appName)) {
                    appName = AppUtils.getAppName();
                }
                try {
                    // URL-encoded so a non-ASCII app name fits in a header; if encoding fails,
                    // appName is left unset.
                    mHeaders.put("appName", URLEncoder.encode(appName, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    MLog.w("Network", "", e);
                }
            }
            if (!mHeaders.containsKey("appVersion")) {
                mHeaders.put("appVersion", AppUtils.getVersionName());
            }
            if (!mHeaders.containsKey("buildCode")) {
                mHeaders.put("buildCode", AppUtils.getVersionCode());
            }
            if (!mHeaders.containsKey("deviceName")) {
                mHeaders.put("deviceName", AppUtils.getDeviceName());
            }
            // The build time in milliseconds, overwriting any caller value.
            mHeaders.put("larkStartTime", String.valueOf(System.currentTimeMillis()));
        }

        private void formatParams(Request.Builder requestBuilder) {
            if (mParams != null && !mParams.isEmpty()) {
                boolean hasQuery = mUrl.contains("?");
                StringBuilder builder = new StringBuilder();
                for (Map.Entry<String, String> entry : mParams.entrySet()) {
                    builder.append((builder.length() == 0 && !hasQuery) ? "?" : "&").append(entry.getKey()).append("=").append(entry.getValue());
                }
                mUrl = builder.insert(0, mUrl).toString();
            }

            // group is only read, not removed, so it is also sent as a header.
            String group = mHeaders != null ? mHeaders.get("group") : null;
            String serverType = SPUtils.getString(AppUtils.getContext(), AppUtils.buildKey("http", group), null);
            String host = SPUtils.getString(AppUtils.getContext(), AppUtils.buildKey("domain", group), null);
            // The rewrite needs stored server type and domain for the group, a URL path under
            // /mcloud/mag/ or /mcloud/umag/, and server type "2.0".
            if (StringUtils.isNotEmpty(serverType, host) && isFromMag(mUrl) && "2.0".equals(serverType)) {
                try {
                    URL url = new URL(mUrl);
                    String oldHost = url.getHost();
                    mUrl = url.getProtocol().equalsIgnoreCase("https") ? mUrl : replaceHttp2Https(mUrl);
                    mUrl = mUrl.replaceFirst(oldHost, host);
                } catch (MalformedURLException e) {
                    // On a malformed URL, mUrl keeps the value with params appended and goes out
                    // unchanged.
                    MLog.w("Network", "", e);
                }
            }
            requestBuilder.url(mUrl);
        }

        private boolean isFromMag(String url) {
            return url.contains("/mcloud/mag/") || url.contains("/mcloud/umag/");
        }

        private String replaceHttp2Https(String url) {
            return url.replaceFirst("http:", "https:");
        }

        private long getValueAndRemoveFromMap(Map<String, String> map, String key, long defaultValue) {
            if (map == null || map.isEmpty() || !map.containsKey(key)) {
                return defaultValue;
            }
            try {
                // The key is removed before parsing, so it is gone even when parsing fails and the
                // default is returned.
                return Long.parseLong(map.remove(key));
            } catch (Exception e) {
                MLog.w("Network", "", e);
                return defaultValue;
            }
        }

        private String getValueAndRemoveFromMap(Map<String, String> map, String key, String defaultValue) {
            if (map == null || map.isEmpty() || !map.containsKey(key)) {
                return defaultValue;
            }
            // Returns the removed value, which is null when the key maps to null.
            return map.remove(key);
        }
    }
}
