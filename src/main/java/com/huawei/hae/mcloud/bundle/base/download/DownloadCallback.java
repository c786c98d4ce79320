package com.huawei.hae.mcloud.bundle.base.download;

import com.huawei.hae.mcloud.bundle.base.download.model.DownloadInfo;

/**
 * What a download reports, on the main thread.
 */
public interface DownloadCallback {

    void onProgress(long current, long total);

    void onSuccess(DownloadInfo info);

    void onFailure(int code, String message);
}
