/*
 * Static facade over the OkHttpHelper singleton; each method builds an OkHttpRequest from the url
 * and headers. GETs add query parameters, POSTs add either a form map or a raw string body, and
 * upload adds a file. Overloads taking a NetworkCallback return nothing and report through it.
 * Overloads taking a result class wait for and return a NetworkResponse, so they belong on a
 * worker thread, as in DownloadTask.
 */
package com.huawei.hae.mcloud.bundle.base.network;

import com.huawei.hae.mcloud.bundle.base.network.callback.NetworkCallback;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.OkHttpHelper;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.request.OkHttpRequest;

import java.io.File;
import java.util.Map;

/**
 * The library's requests: each builds an OkHttpRequest and hands it to OkHttpHelper. A callback
 * makes the request asynchronous; a result class makes it synchronous.
 */
public final class Network {

    private Network() {
    }

    public static void get(String url, Map<String, String> headers, Map<String, String> params, NetworkCallback callback) {
        OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url).headers(headers).params(params).get().build(), callback);
    }

    public static <T> NetworkResponse<T> get(String url, Map<String, String> headers, Map<String, String> params, Class<T> clazz) {
        return OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url).headers(headers).params(params).get().build(), clazz);
    }

    public static void post(String url, Map<String, String> headers, Map<String, String> form, NetworkCallback callback) {
        // The same callback is given to both progress() and execute().
        OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url).headers(headers).body(form).progress(callback).post().build(), callback);
    }

    public static void post(String url, Map<String, String> headers, String body, NetworkCallback callback) {
        OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url).headers(headers).body(body).progress(callback).post().build(), callback);
    }

    /**
     * The synchronous POSTs take a separate NetworkProgress, because there is no callback to reuse
     * for progress.
     */
    public static <T> NetworkResponse<T> post(String url, Map<String, String> headers, Map<String, String> form, Class<T> clazz, NetworkProgress progress) {
        return OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url).headers(headers).body(form).progress(progress).post().build(), clazz);
    }

    public static <T> NetworkResponse<T> post(String url, Map<String, String> headers, String body, Class<T> clazz, NetworkProgress progress) {
        return OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url).headers(headers).body(body).progress(progress).post().build(), clazz);
    }

    public static void upload(String url, Map<String, String> headers, File file, NetworkCallback callback) {
        OkHttpHelper.getInstance().execute(new OkHttpRequest.Builder().url(url).headers(headers).file(file).progress(callback).post().build(), callback);
    }

    /**
     * DownloadTask puts its request key in a header named tag before it sends its GET.
     */
    public static void cancel(String tag) {
        OkHttpHelper.getInstance().cancel(tag);
    }
}
