package com.huawei.hae.mcloud.bundle.base.network.callback;

import java.util.Map;

/**
 * The answer of an asynchronous request: the response headers and the converted body, or a code and a message.
 */
public interface NetworkCallback<T> {

    void onSuccess(Map<String, String> headers, T result);

    void onFailure(int code, String message);
}
