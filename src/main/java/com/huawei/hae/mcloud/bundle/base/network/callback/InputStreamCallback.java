package com.huawei.hae.mcloud.bundle.base.network.callback;

import java.io.InputStream;

/**
 * Receives the body as a stream, which the receiver closes.
 */
public abstract class InputStreamCallback implements NetworkCallback<InputStream> {
}
