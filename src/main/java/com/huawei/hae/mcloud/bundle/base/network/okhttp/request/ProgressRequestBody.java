/*
 * Wraps another RequestBody and reports upload progress. writeTo passes the wrapped body's bytes
 * through a forwarding sink that counts them. After each write it asks OkHttpHelper to deliver the
 * running total and the content length to the listener.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp.request;

import android.os.Looper;

import com.huawei.hae.mcloud.bundle.base.network.NetworkProgress;
import com.huawei.hae.mcloud.bundle.base.network.okhttp.OkHttpHelper;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.Buffer;
import okio.BufferedSink;
import okio.ForwardingSink;
import okio.Okio;

/**
 * Writes the wrapped body and reports the bytes written so far, on the main thread when the
 * request was built there.
 */
public class ProgressRequestBody extends RequestBody {

    private final RequestBody mRequestBody;
    private final NetworkProgress mNetworkProgress;
    /**
     * Captured at construction, because writeTo may run on another thread, where the check would
     * no longer reflect the caller.
     */
    private final boolean isMainThread = Looper.myLooper() == Looper.getMainLooper();

    public ProgressRequestBody(RequestBody requestBody, NetworkProgress networkProgress) {
        mRequestBody = requestBody;
        mNetworkProgress = networkProgress;
    }

    @Override
    public MediaType contentType() {
        return mRequestBody.contentType();
    }

    @Override
    public long contentLength() throws IOException {
        return mRequestBody.contentLength();
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // Read once per write, so every report carries the same total; -1 is passed through when
        // the length is unknown.
        final long contentLength = contentLength();
        BufferedSink progressSink = Okio.buffer(new ForwardingSink(sink) {
            private long bytesWritten;

            @Override
            public void write(Buffer source, long byteCount) throws IOException {
                super.write(source, byteCount);
                // Counted only after the forwarded write returns, so a failed write is never
                // reported. For example, three writes of 8192 bytes report 8192, 16384 and 24576.
                bytesWritten += byteCount;
                OkHttpHelper.getInstance().sendProgressCallback(isMainThread, bytesWritten, contentLength, mNetworkProgress);
            }
        });
        mRequestBody.writeTo(progressSink);
        // Without this flush, the wrapping buffer could keep the last bytes from reaching the real
        // sink.
        progressSink.flush();
    }
}
