package com.huawei.hae.mcloud.bundle.base.util;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import okio.Okio;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes each quietly; nulls are skipped.
     */
    public static void close(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            if (closeable != null) {
                try {
                    closeable.close();
                } catch (IOException ignored) {
                    // nothing left to do with a stream that won't close
                }
            }
        }
    }

    /**
     * The stream's UTF-8 text, or null when it can't be read; the stream is closed.
     */
    public static String streamToString(InputStream in) {
        try {
            return Okio.buffer(Okio.source(in)).readUtf8();
        } catch (IOException e) {
            return null;
        } finally {
            close(in);
        }
    }
}
