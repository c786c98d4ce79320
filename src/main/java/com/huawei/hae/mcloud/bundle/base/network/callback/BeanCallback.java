package com.huawei.hae.mcloud.bundle.base.network.callback;

/**
 * Receives the body parsed by Gson into the given type, an array type for a JSON array.
 */
public abstract class BeanCallback<T> implements NetworkCallback<T> {

    private final Class<T> mResultType;

    public BeanCallback(Class<T> resultType) {
        mResultType = resultType;
    }

    public Class<T> getResultType() {
        return mResultType;
    }
}
