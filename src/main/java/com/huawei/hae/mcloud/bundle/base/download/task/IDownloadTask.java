package com.huawei.hae.mcloud.bundle.base.download.task;

import com.huawei.hae.mcloud.bundle.base.download.model.DownloadRequest;

public interface IDownloadTask {

    /**
     * Runs the download on the calling thread, which must not be the main thread.
     */
    void done(DownloadRequest request);

    void cancel(String key);
}
