/*
 * Retries a call after connect or socket timeouts, up to maxRetry extra attempts, pausing 100 ms
 * first when NetUtils reports a network, and answering with a local 10001 "no network." response
 * when it does not. retry recurses into intercept, so retryCount counts the failed attempts of one
 * chain and is reset to 0 after a success or once retries run out. The counter is an instance
 * field shared by every call through this interceptor.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp.interceptor;

import com.huawei.hae.mcloud.bundle.base.util.NetUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.apache.http.conn.ConnectTimeoutException;

public class RetryInterceptor implements Interceptor {
    private int retryCount;
    private final int maxRetry;

    public RetryInterceptor(long maxRetry) {
        // The long argument is narrowed to int.
        this.maxRetry = (int) maxRetry;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = null;
        Request request = chain.request();
        if (retryCount > 0) {
            MLog.p("Network", "retryCount:" + retryCount);
        }
        try {
            response = chain.proceed(request);
            // Only timeout exceptions are caught; any other IOException reaches the caller
            // unchanged.
            retryCount = 0;
        } catch (ConnectTimeoutException e) {
            response = retry(chain, e);
        } catch (SocketTimeoutException e) {
            response = retry(chain, e);
        }
        return response;
    }

    private Response retry(Chain chain, IOException e) throws IOException {
        Response response;
        // Example with maxRetry 2: attempts 1 and 2 time out and raise retryCount to 1 and 2,
        // attempt 3 times out and finds 2 >= 2, so the counter resets and attempt 4 is made, four
        // attempts in all.
        if (retryCount >= maxRetry) {
            // retries used up, start counting anew for later requests
            retryCount = 0;
            // Exceptions from this last attempt are not caught and reach the caller.
            response = chain.proceed(chain.request());
            if (response == null) {
                throw e;
            }
        } else {
            retryCount++;
            if (NetUtils.isAvailableNetwork()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    MLog.w("Network", "", e1);
                }
                response = intercept(chain);
            } else {
                // retryCount keeps its raised value here until a later success or exhaustion
                // resets it.
                response = buildNoNetResponse(chain);
            }
        }
        return response;
    }

    private Response buildNoNetResponse(Chain chain) {
        return new Response.Builder()
                .request(chain.request())
                .protocol(chain.connection() != null ? chain.connection().protocol() : Protocol.HTTP_1_1)
                .code(10001)
                .message("no network.")
                .body(ResponseBody.create(MediaType.parse("application/text; charset=utf-8"), "no network."))
                .build();
    }
}
