package com.huawei.hae.mcloud.bundle.base.download.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.hae.mcloud.bundle.base.download.DownloadCallback;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadInfo;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadRequest;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.FileUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.File;

/**
 * Hands a download's messages to its callback on the main thread: what 1 an error, 4 the start
 * with the bytes already there, 3 more bytes. Once the bytes reach the total, the .tmp file
 * becomes the file, the .cfg file and the check code are dropped, and onSuccess is called, once.
 */
public class WrapHandler extends Handler {
    private final DownloadRequest mRequest;
    private long mTotalSize;
    private long mCurrent;
    private DownloadInfo mDownloadInfo;
    private String mTmpFileName;
    private boolean isFinished;

    public WrapHandler(DownloadRequest request) {
        super(Looper.getMainLooper());
        mRequest = request;
    }

    public void setTotalSize(long totalSize) {
        mTotalSize = totalSize;
    }

    public void setDownloadInfo(DownloadInfo downloadInfo) {
        mDownloadInfo = downloadInfo;
    }

    public void setTmpFileName(String tmpFileName) {
        mTmpFileName = tmpFileName;
    }

    @Override
    public void handleMessage(Message msg) {
        DownloadCallback callback = mRequest.getCallback();
        if (isFinished || callback == null) {
            return;
        }
        if (msg.what == 1) {
            Bundle data = msg.getData();
            callback.onFailure(data.getInt("code"), data.getString("message"));
            return;
        }
        mCurrent = msg.what == 4 ? (Long) msg.obj : mCurrent + (Long) msg.obj;
        callback.onProgress(mCurrent, mTotalSize);
        if (mCurrent >= mTotalSize) {
            isFinished = true;
            File tmp = FileUtils.newFile(mDownloadInfo.getSavePath(), mTmpFileName);
            if (tmp.exists()) {
                tmp.renameTo(FileUtils.newFile(mDownloadInfo.getSavePath(), mDownloadInfo.getFileName()));
            }
            // the ranges and the check code served this download only: a later one starts afresh
            FileUtils.deleteFile(FileUtils.newFile(mDownloadInfo.getSavePath(), mRequest.getCacheTempFileName()));
            SPUtils.remove(AppUtils.getContext(), mRequest.getKey());
            MLog.p("Download", "download success:" + mDownloadInfo.getFileName());
            callback.onSuccess(mDownloadInfo);
        }
    }
}
