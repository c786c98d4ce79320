/*
 * Adds stored cookies to outgoing OkHttp calls whose needCookie header asks for them, signs in
 * again when the stored cookie has expired or the server answers with a magRequestStatus of 1000,
 * and saves Set-Cookie headers from successful answers. intercept drives the flow and may call
 * startLogin, which runs autoLogin under the instance monitor and blocks on LOCK until onSuccess
 * or onFailure clears isAutoLogin. Other calls meanwhile poll isAutoLogin in waitAutoLogin for up
 * to 6000 ms. A stored loginCode of 1103 blocks sign-in, and the interceptor then returns a
 * locally built code-1000 response.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp.interceptor;

import com.huawei.hae.mcloud.bundle.base.login.Login;
import com.huawei.hae.mcloud.bundle.base.login.LoginCallback;
import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.login.model.storage.StorageManager;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.CookieUtils;
import com.huawei.hae.mcloud.bundle.base.util.DateUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.base.util.UrlUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class CookieInterceptor implements Interceptor, LoginCallback {
    /**
     * Static, so it is shared by every instance; the login callbacks notify on it and autoLogin
     * waits on it.
     */
    private static final Object LOCK = new Object();
    /**
     * Starts at 0, so the first sign-in is never skipped; a value of -1 would also turn the 6000
     * ms skip off.
     */
    private long mLastAutoLoginTime;
    /**
     * Holds each call's needCookie header value while it is in flight, because that header is
     * stripped before sending. Keyed by the call's request, so calls to one URL at once keep their
     * own, and removed when the call finishes.
     */
    private final Map<Request, String> mNeedCookies = Collections.synchronizedMap(new HashMap<Request, String>());

    /**
     * True from the start of a sign-in until a callback clears it; volatile so threads polling in
     * waitAutoLogin see the change.
     */
    private volatile boolean isAutoLogin;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        String url = request.url().toString();
        Headers headers = request.headers();
        String group = headers.get("group");
        // For requests AppUtils reports as only-if-cached, no cookie is added, no sign-in is
        // started and nothing is saved.
        boolean onlyIfCached = AppUtils.onlyIfCached(request);
        Request.Builder newBuilder = request.newBuilder();
        boolean needCookie = AppUtils.needCookie(headers);
        Response response = null;
        if (needCookie && !onlyIfCached) {
            if (!isModifiedPasswordError()) {
                boolean cookieExpired = CookieUtils.localCookieIsExpired(group);
                // When another thread's sign-in is already running, this call only waits for it;
                // just the thread that finds the cookie expired with no sign-in running calls
                // startLogin.
                if (isAutoLogin || cookieExpired) {
                    if (!isAutoLogin && cookieExpired) {
                        MLog.p("Network", "local cookie expired.");
                        response = startLogin(chain, group);
                    }
                    // Returns at once when isAutoLogin is already false, as it is after startLogin
                    // finishes on this thread.
                    waitAutoLogin();
                }
                // If startLogin returned a local response, the cookie added here is unused,
                // because a non-null response skips proceeding below.
                addCookie(url, newBuilder, group);
            } else {
                response = buildResponse(chain, 1000, "You may be modified password.");
            }
        }
        if (response == null) {
            mNeedCookies.put(request, headers.get("needCookie"));
            newBuilder.removeHeader("needCookie");
            response = chain.proceed(newBuilder.build());
            // The server reports a stale cookie through the magRequestStatus header, not through
            // the HTTP status code.
            if (isResponseCookieExpired(response.headers()) && !onlyIfCached) {
                // the refused answer is replaced, and its connection is needed again
                response.close();
                // Reads the literal header value recorded above, which must equal "true" ignoring
                // case.
                if (needCookie(request)) {
                    response = startLogin(chain, group);
                    // Retries once with the freshly stored cookie; if that answer again carries
                    // status 1000 it is returned as it is, without another sign-in.
                    if (response == null && !isModifiedPasswordError()) {
                        Request.Builder builder = request.newBuilder();
                        addCookie(url, builder, group);
                        builder.removeHeader("needCookie");
                        response = chain.proceed(builder.build());
                    }
                } else {
                    response = buildResponse(chain, 1000, "this url need cookies,please set 'needCookie' to true.");
                }
            }
            if (!onlyIfCached) {
                // saveCookie keeps cookies only from successful answers to non-logout URLs.
                saveCookie(url, response, group);
            }
            mNeedCookies.remove(request);
        }
        return response;
    }

    @Override
    public void onSuccess(User user) {
        MLog.p("Network", "autoLogin success");
        synchronized (LOCK) {
            isAutoLogin = false;
            // Wakes the thread blocked in autoLogin; isAutoLogin is cleared under LOCK first so
            // its wait loop ends.
            LOCK.notify();
        }
    }

    @Override
    public void onFailure(int code, String message) {
        MLog.p("Network", "autoLogin failure:" + message);
        synchronized (LOCK) {
            // A failed sign-in also releases the waiting threads, and the retried request then
            // goes out with whatever cookie is stored.
            isAutoLogin = false;
            LOCK.notify();
        }
    }

    private void addCookie(String url, Request.Builder newBuilder, String group) {
        String cookie = StringUtils.null2String(CookieUtils.getCookie(url, group));
        MLog.p("Network", "add cookie, length:" + cookie.length());
        newBuilder.addHeader("cookie", cookie);
    }

    /**
     * Local answer with the given code and message, which also forms the text body; uses HTTP/1.1
     * when the chain has no connection.
     */
    private Response buildResponse(Chain chain, int code, String message) {
        return new Response.Builder()
                .request(chain.request())
                .protocol(chain.connection() != null ? chain.connection().protocol() : Protocol.HTTP_1_1)
                .code(code)
                .message(message)
                .body(ResponseBody.create(MediaType.parse("application/text; charset=utf-8"), message))
                .build();
    }

    private boolean needCookie(Request request) {
        return "true".equalsIgnoreCase(mNeedCookies.get(request));
    }

    private void saveCookie(String url, Response response, String group) {
        if (response != null && response.isSuccessful() && !UrlUtils.isLogout(url)) {
            CookieUtils.saveCookie(url, response.headers("Set-Cookie"), group);
        }
    }

    private boolean isModifiedPasswordError() {
        Integer loginCode = (Integer) SPUtils.get("loginCode", 0);
        // 1103 is the stored login code this class answers with the message "You may be modified
        // password.".
        return loginCode != null && 1103 == loginCode;
    }

    /**
     * Synchronized, so threads that find the cookie expired sign in one after another; the later
     * ones usually hit the 6000 ms skip in autoLogin.
     */
    private synchronized Response startLogin(Chain chain, String group) {
        Response response = null;
        if (!isModifiedPasswordError()) {
            autoLogin(group);
        }
        // also when the sign-in just made was answered 1103: the caller then gets this answer, not null
        if (isModifiedPasswordError()) {
            response = buildResponse(chain, 1000, "You may be modified password.");
        }
        return response;
    }

    private void autoLogin(String group) {
        synchronized (this) {
            long currentTimeMillis = System.currentTimeMillis();
            // Example: with a sign-in started at 10000 ms, a call at 15000 ms (5000 apart) is
            // skipped and waits on the earlier result, while one at 16001 ms starts a new sign-in.
            if (mLastAutoLoginTime != -1 && currentTimeMillis - mLastAutoLoginTime <= 6000) {
                MLog.p("Network", "skip autoLogin");
            } else {
                mLastAutoLoginTime = currentTimeMillis;
                MLog.p("Network", "autoLogin");
                isAutoLogin = true;
                // The callback can run before this returns, for example onFailure when no Login is
                // stored, which clears isAutoLogin so the loop below exits at once.
                autoLogin(group, this);
                synchronized (LOCK) {
                    // The loop guards against waking without a result; an interruption is logged
                    // and waiting goes on.
                    while (isAutoLogin) {
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                            MLog.w("Network", "", e);
                        }
                    }
                }
            }
        }
    }

    private void waitAutoLogin() {
        long start = System.currentTimeMillis();
        MLog.p("Network", "waitAutoLogin");
        // Polls every 100 ms; after 6000 ms the call continues with whatever cookie is stored,
        // even if sign-in is still running.
        while (System.currentTimeMillis() - start < 6000 && isAutoLogin) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                MLog.w("Network", "", e);
            }
        }
        MLog.p("Network", "waitAutoLogin, continue");
    }

    private boolean isResponseCookieExpired(Headers headers) {
        if (headers != null) {
            String statusCode = headers.get("magRequestStatus");
            if ("1000".equals(statusCode)) {
                return true;
            }
        }
        return false;
    }

    private void autoLogin(String group, LoginCallback callback) {
        MLog.p("Login", "Login.autoLogin startTime:" + DateUtils.getCurrentTime());
        Login login = StorageManager.getInstance().getLogin(group);
        // With no stored Login for the group, failure 11002 is reported right away, releasing the
        // waiter.
        if (login == null) {
            callback.onFailure(11002, "You have not login.Please login!");
        } else {
            login.setGroup(group).login(callback);
        }
    }
}
