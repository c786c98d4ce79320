package com.huawei.hae.mcloud.bundle.base.network;

/**
 * Upload progress of a request body.
 */
public interface NetworkProgress {

    void onProgress(long bytesWritten, long contentLength);
}
