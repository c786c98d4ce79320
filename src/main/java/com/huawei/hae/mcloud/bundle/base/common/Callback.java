/*
 * A generic result callback: one success value, or a failure code with its message.
 */
package com.huawei.hae.mcloud.bundle.base.common;

public interface Callback<T> {

    void onSuccess(T result);

    void onFailure(int code, String message);
}
