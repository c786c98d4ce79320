/*
 * A RequestBody holding a slice of a file. writeTo opens the file on each call, skips to the
 * offset and copies exactly length bytes, so the body can be written again. For example, offset
 * 1048576 and length 524288 send bytes 1048576 through 1572863.
 */
package com.huawei.hae.mcloud.bundle.base.network.okhttp.request;

import com.huawei.hae.mcloud.bundle.base.util.IOUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * length bytes of the file from offset, as a request body.
 */
public class BlockRequestBody extends RequestBody {

    private final File mFile;
    private final long mOffset;
    private final long mLength;
    private final MediaType mMediaType;

    public BlockRequestBody(File file, long offset, long length, MediaType mediaType) {
        mFile = file;
        mOffset = offset;
        mLength = length;
        mMediaType = mediaType;
    }

    @Override
    public MediaType contentType() {
        return mMediaType;
    }

    @Override
    public long contentLength() {
        return mLength;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        BufferedSource source = Okio.buffer(Okio.source(mFile));
        try {
            source.skip(mOffset);
            // Throws EOFException if the file ends before length bytes are copied.
            sink.write(source, mLength);
        } finally {
            IOUtils.close(source);
        }
    }
}
