package com.huawei.hae.mcloud.bundle.base.network;

import java.util.Map;

/**
 * The answer of a synchronous request: the code, and the converted result or the exception.
 */
public class NetworkResponse<T> {

    public int code;
    public T result;
    public Exception exception;
    public Map<String, String> headers;

    public NetworkResponse(int code, Exception exception) {
        this(code, exception, null);
    }

    public NetworkResponse(int code, Exception exception, Map<String, String> headers) {
        this.code = code;
        this.exception = exception;
        this.headers = headers;
    }

    public NetworkResponse(int code, T result, Map<String, String> headers) {
        this.code = code;
        this.result = result;
        this.headers = headers;
    }
}
