/*
 * Sends OkHttp requests either synchronously, returning a NetworkResponse, or asynchronously,
 * delivering results to a NetworkCallback through the Dispatcher on the main or a background
 * thread. Each request runs on a client derived from one shared default client, adding its own
 * timeouts and a RetryInterceptor while sharing the cache, interceptors, connection pool and call
 * dispatcher. Outcomes map to codes: -2 for a cancelled call, -1 for an I/O or conversion failure,
 * the HTTP status for a non-2xx response with the body as the error text, and a converted result
 * on success. Cancellation by tag uses the shared call dispatcher, so it reaches calls made by the
 * derived clients.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp;

import com.huawei.hae.mcloud.bundle.base.network.Dispatcher;
import com.huawei.hae.mcloud.bundle.base.network.NetworkProgress;
import com.huawei.hae.mcloud.bundle.base.network.NetworkResponse;
import com.huawei.hae.mcloud.bundle.base.network.callback.NetworkCallback;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.interceptor.CookieInterceptor;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.interceptor.OfflineInterceptor;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.interceptor.RetryInterceptor;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.request.OkHttpRequest;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.IOException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * okhttp请求网络的帮助类
 */
public final class OkHttpHelper {

	/**
	 * Created eagerly when the class loads, which also builds the default client and its disk
	 * cache.
	 */
	private static final OkHttpHelper sOkHttpHelper = new OkHttpHelper();

	private final Dispatcher mDispatcher;
	private final OkHttpClient mDefaultOkHttpClient;

	private OkHttpHelper() {
		mDispatcher = Dispatcher.get();
		mDefaultOkHttpClient = defaultClient();
	}

	public static OkHttpHelper getInstance() {
		return sOkHttpHelper;
	}

	/**
	 * 取消请求
	 */
	public void cancel(String tag) {
		// A null tag cancels nothing. Both lists are scanned because a matching call may still be
		// waiting or already running.
		if(tag != null) {
			for (Call call : mDefaultOkHttpClient.dispatcher().queuedCalls()) {
				if (tag.equals(call.request().tag()))
					call.cancel();
			}
			for (Call call : mDefaultOkHttpClient.dispatcher().runningCalls()) {
				if (tag.equals(call.request().tag()))
					call.cancel();
			}
		}
	}

	/**
	 * 同步发送请求
	 */
	public <T> NetworkResponse<T> execute(OkHttpRequest requestParam, Class<T> clazz) {
		Request request = requestParam.getRequest();
		// 记录网络请求的端到端的链路
		String traceId = request.header("traceId");
		MLog.p("Network", StringUtils.formatWithDefault("traceId = %s, uuid = %s", traceId, request.header("uuid")));
		Call call = getClient(requestParam).newCall(request);

		NetworkResponse<T> responseResult;
		try {
			Response response = call.execute();
			// A cancel can race with execute(), so the state is checked again. The response is
			// closed to free the connection and the outcome is reported as -2.
			if (call.isCanceled()) {
				response.close();
				responseResult = new NetworkResponse<T>(-2, new IOException("Canceled!"));
			} else {
				if (!response.isSuccessful()) {
					// A non-2xx status keeps its code and headers, and the error body becomes the
					// exception message. For example, a 404 yields code 404 with the page text.
					responseResult = new NetworkResponse<T>(response.code(), new IOException(response.body().string()), headers2Map(response.headers()));
				} else {
					Converters.Converter converter = Converters.getConverter(clazz);
					Object t = converter.convert(response);
					// The unchecked cast holds because the converter was chosen from clazz.
					responseResult = new NetworkResponse<T>(response.code(), (T)t, headers2Map(response.headers()));
				}
			}
			// response.request() is the request that produced the final response, so the logged
			// URL reflects any redirects.
			MLog.p("Network", StringUtils.formatWithDefault("traceId = %s, selected protocol:%s, url = %s",
					traceId, response.protocol().toString(), response.request().url().url().toString()));
		} catch (IOException e) {
			// Cancelled calls become -2 without a warning. Other I/O failures, including body
			// reads during conversion, are logged and become -1.
			if (call.isCanceled()) {
				responseResult = new NetworkResponse<T>(-2, e);
			} else {
				MLog.w("Network", "", e);
				responseResult = new NetworkResponse<T>(-1, e);
			}
		}
		MLog.p("Network", AppUtils.buildEnd(OkHttpHelper.class, "execute", responseResult.code));
		return responseResult;
	}

	/**
	 * 异步发送请求
	 */
	public void execute(OkHttpRequest requestParam, final NetworkCallback callback) {
		// The delivery thread is fixed before enqueueing, because the OkHttp callbacks below run
		// on OkHttp worker threads.
		final boolean isMainThread = AppUtils.callbackIsInMainThread(callback);
		Request request = requestParam.getRequest();
		// 记录网络请求的端到端的链路
		final String traceId = request.header("traceId");
		MLog.p("Network", StringUtils.formatWithDefault("traceId = %s, uuid = %s", traceId, request.header("uuid")));
		Call call = getClient(requestParam).newCall(request);
		call.enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				if (call.isCanceled()) {
					sendFailCallback(isMainThread, -2, e, callback);
				} else {
					sendFailCallback(isMainThread, -1, e, callback);
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				// 记录网络请求的端到端的链路
				MLog.p("Network", StringUtils.formatWithDefault("traceId = %s, selected protocol:%s, url = %s",
						traceId, response.protocol().toString(), response.request().url().url().toString()));
				// Catches any exception, including runtime errors from conversion, so the failure
				// reaches the callback as -1 or -2 instead of escaping into OkHttp.
				try {
				if (call.isCanceled()) {
					response.close();
					sendFailCallback(isMainThread, -2, new IOException("Canceled!"), callback);
				} else {
					if (!response.isSuccessful()) {
						sendFailCallback(isMainThread, response.code(), new IOException(response.body().string()), callback);
					} else {
						// Without a callback the body is not converted and the success call below
						// does nothing.
						Object result = null;
						if(callback != null) {
							Converters.Converter converter = Converters.getConverter(callback);
							result = converter.convert(response);
						}
						sendResponseCallback(isMainThread, headers2Map(response.headers()), result, callback);
					}
				}
				} catch (Exception e) {
					if (call.isCanceled()) {
						sendFailCallback(isMainThread, -2, e, callback);
					} else {
						sendFailCallback(isMainThread, -1, e, callback);
					}
				}
			}
		});
	}

	/**
	 * 请求网络失败的回调
	 */
	public void sendFailCallback(boolean isMainThread, final int code, final Exception e, final NetworkCallback callback) {
		// The end log is written even when no callback is set. The callback receives the exception
		// as String.valueOf(e), for example "java.io.IOException: Canceled!".
		MLog.p("Network", AppUtils.buildEnd(OkHttpHelper.class, "sendFailCallback", code, e));
		if(callback != null) {
			mDispatcher.execute(isMainThread, new Runnable() {
				@Override
				public void run() {
					callback.onFailure(code, String.valueOf(e));
				}
			});
		}
	}

	/**
	 * 请求网络成功的回调
	 */
	public void sendResponseCallback(boolean isMainThread, final Map<String ,String> headers, final Object result, final NetworkCallback callback) {
		// headers may be null when the response carried none.
		if(callback != null) {
			mDispatcher.execute(isMainThread, new Runnable() {
				@Override
				public void run() {
					callback.onSuccess(headers, result);
				}
			});
		}
	}

	/**
	 * 进度回调
	 */
	public void sendProgressCallback(boolean isMainThread, final long bytesWritten, final long contentLength, final NetworkProgress callback) {
		if(callback != null) {
			mDispatcher.execute(isMainThread, new Runnable() {
				@Override
				public void run() {
					callback.onProgress(bytesWritten, contentLength);
				}
			});
		}
	}

	/**
	 * Returns null when there are no headers. A name that occurs more than once, such as two
	 * Set-Cookie lines, has several values and is left out of the map entirely, while a single
	 * Content-Type keeps its value.
	 */
	private Map<String, String> headers2Map(Headers headers) {
		Map<String, String> result = null;
		if(headers != null && headers.size() > 0) {
			result = new HashMap<>();
			for(int i = 0, size = headers.size(); i < size; i++) {
				String key = headers.name(i);
				List<String> values = headers.values(key);
				if(values == null ||values.size() <= 1) {
					result.put(key, (values == null || values.isEmpty())? "" : values.get(0));
				}
			}
		}
		return result;
	}

	/**
	 * 获取Okhttp的实例
	 * 1、请求的超时
	 * 2、请求的失败重试
	 */
	private OkHttpClient getClient(final OkHttpRequest request) {
		// newBuilder() keeps the default client's cache, interceptors, pool and call dispatcher.
		// The RetryInterceptor is added after the offline and cookie interceptors, so it runs
		// after them in the chain.
		OkHttpClient.Builder builder = mDefaultOkHttpClient.newBuilder();

		// The timeout map must hold Long values under all four keys, since a missing key unboxes
		// null and throws. The values are in milliseconds, for example 5000 for 5 s, and zero or
		// negative values keep the defaults of 10 s, 60 s and 60 s.
		long connectTimeout = (Long)request.getHttpTimeout().get("connectTimeout");
		long readTimeout = (Long)request.getHttpTimeout().get("readTimeout");
		long writeTimeout = (Long)request.getHttpTimeout().get("writeTimeout");
		if(connectTimeout > 0) {
			builder.connectTimeout(connectTimeout, TimeUnit.MILLISECONDS);
		}
		if(readTimeout > 0) {
			builder.readTimeout(readTimeout, TimeUnit.MILLISECONDS);
		}
		if(writeTimeout > 0) {
			builder.writeTimeout(writeTimeout, TimeUnit.MILLISECONDS);
		}

		final long retryNumber = (Long)request.getHttpTimeout().get("retryNumber");
		builder.addInterceptor(new RetryInterceptor(retryNumber));
		return builder.build();
	}

	/**
	 * 初始化Okhttp的实例
	 */
	private OkHttpClient defaultClient() {
		// A 10 MiB (10,485,760-byte) response cache under the app's network cache path, which is
		// shared by the offline interceptor.
		Cache cache = new Cache(AppUtils.getNetworkCachePath(), 10 * 1024 * 1024);
		OkHttpClient.Builder builder = new OkHttpClient.Builder()
				.cache(cache)
				.connectTimeout(10, TimeUnit.SECONDS)
				.readTimeout(60, TimeUnit.SECONDS)
				.writeTimeout(60, TimeUnit.SECONDS)
				.addInterceptor(new OfflineInterceptor(cache))
				.addInterceptor(new CookieInterceptor());

		// Only non-product builds set the TLS socket factory explicitly; product builds use
		// OkHttp's built-in setup.
		if(!AppUtils.isProduct()) {
			trustAllHttps(builder);
		}
		return builder.build();
	}

	/**
	 * Debug阶段使用系统默认的证书校验
	 */
	private void trustAllHttps(OkHttpClient.Builder builder) {
		try {
			// Initialising with a null KeyStore loads the platform's default CA certificates. The
			// first X509TrustManager builds the TLS context. On any exception the builder keeps
			// its default TLS settings.
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init((KeyStore) null);
			for (TrustManager tm : tmf.getTrustManagers()) {
				if (tm instanceof X509TrustManager) {
					final X509TrustManager trustManager = (X509TrustManager) tm;
					SSLContext sc = SSLContext.getInstance("TLS");
					sc.init(null, new TrustManager[]{trustManager}, new SecureRandom());
					builder.sslSocketFactory(sc.getSocketFactory(), trustManager);
					return;
				}
			}
		} catch (Exception e) {
			MLog.w("Network", "", e);
		}
	}

}
