/*
 * When NetUtils reports no usable network, the request is rebuilt with CacheControl.FORCE_CACHE,
 * which in OkHttp limits the call to the cache. Otherwise the request passes through unchanged.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp.interceptor;

import com.huawei.hae.mcloud.bundle.base.util.NetUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.IOException;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Without a network a request is answered from the cache, or with 504 when nothing is cached.
 */
public class OfflineInterceptor implements Interceptor {

    public OfflineInterceptor(Cache cache) {
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (!NetUtils.isAvailableNetwork()) {
            MLog.p("Network", "no network, use cache");
            request = request.newBuilder().cacheControl(CacheControl.FORCE_CACHE).build();
        }
        return chain.proceed(request);
    }
}
