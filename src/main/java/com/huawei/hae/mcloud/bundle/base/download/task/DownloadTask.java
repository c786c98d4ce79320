/*
 * Downloads on the calling thread. A blocking GET returns the body as a stream, and the helper
 * turns that answer into a DownloadResponse. The body is copied into the .tmp file in chunks of
 * 8192 bytes, and each chunk's size is posted to a WrapHandler. On the main thread, the handler
 * renames the file and calls onSuccess once the posted bytes reach the total. Cancelling is
 * delegated to the helper.
 */
package com.huawei.hae.mcloud.bundle.base.download.task;

import com.huawei.hae.mcloud.bundle.base.download.DownloadConstants;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadRequest;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadResponse;
import com.huawei.hae.mcloud.bundle.base.network.Network;
import com.huawei.hae.mcloud.bundle.base.network.NetworkResponse;
import com.huawei.hae.mcloud.bundle.base.util.FileUtils;
import com.huawei.hae.mcloud.bundle.base.util.IOUtils;
import com.huawei.hae.mcloud.bundle.base.util.MapUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fetches the whole file in one GET into the .tmp file, for single-thread requests and servers
 * without ranges. It reports through a WrapHandler as MultiDownloadTask does, the total taken
 * from Content-Length.
 */
public class DownloadTask implements IDownloadTask {
    private final MultiDownloadTask mHelper = new MultiDownloadTask();

    @Override
    public void cancel(String key) {
        mHelper.cancel(key);
    }

    @Override
    public void done(DownloadRequest request) {
        WrapHandler wrapHandler = new WrapHandler(request);
        // The request key goes in a header named tag; it is the same key that cancel(key)
        // receives.
        request.getHeader().put("tag", request.getKey());
        NetworkResponse<InputStream> nr = Network.get(request.getUrl(), request.getHeader(), null, InputStream.class);
        DownloadResponse response = mHelper.processNetworkResponse(nr, request);
        // On a failed answer no .tmp file is opened, so nothing is left on disk.
        if (!mHelper.isSuccessful(response.getCode())) {
            mHelper.sendErrorMessage(response.getErrorMessage(), response.getCode(), wrapHandler);
            return;
        }
        // The total is read from Content-Length, looked up without regard to header-name case.
        response.setFileLength(MapUtils.getValueIgnoreCase(nr.headers, "Content-Length"));
        File tmpFile = FileUtils.newFile(response.getSavePath(), response.getTmpFileName());
        OutputStream out = null;
        try {
            // Runs before any chunk is posted, so the handler is prepared from the response before
            // the first progress message.
            mHelper.inflateHandler(response, wrapHandler);
            out = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[DownloadConstants.BUFFER_SIZE];
            int read;
            // isOnGoing is checked before every read, so any non-zero statusCode stops the copy
            // after the current chunk.
            while (request.isOnGoing() && (read = nr.result.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                mHelper.sendProgress(read, wrapHandler);
            }
        } catch (Exception e) {
            MLog.w("Download", "", e);
            mHelper.sendErrorMessage(e.getMessage(), -1, wrapHandler);
        } finally {
            IOUtils.close(out, nr.result);
        }
        // Only code 1 discards the partial file; any other stop code keeps it on disk.
        if (request.getStatusCode() == 1) {
            FileUtils.deleteFile(tmpFile);
        }
    }
}
