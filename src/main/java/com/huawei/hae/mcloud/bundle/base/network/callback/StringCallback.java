package com.huawei.hae.mcloud.bundle.base.network.callback;

/**
 * Receives the body as text.
 */
public abstract class StringCallback implements NetworkCallback<String> {
}
