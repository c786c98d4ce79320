/*
 * File helpers built on Okio: gzip one file into another, delete a file, and compute the CRC32 or
 * MD5 of a file's content. Each helper opens its own streams, logs an IOException through MLog and
 * closes the streams in finally with IOUtils.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;

import okio.BufferedSink;
import okio.GzipSink;
import okio.HashingSink;
import okio.Okio;
import okio.Source;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the gzip of source to dest and returns dest.
     */
    public static File GzipCompress(File source, File dest) {
        Source in = null;
        BufferedSink sink = null;
        try {
            in = Okio.source(source);
            // GzipSink writes the gzip trailer only when it is closed, so the close in finally is
            // what completes dest.
            sink = Okio.buffer(new GzipSink(Okio.sink(dest)));
            sink.writeAll(in);
        } catch (IOException e) {
            MLog.w("FileUtils", "GzipCompress", e);
        } finally {
            IOUtils.close(in, sink);
        }
        // dest is returned even after a logged failure, in which case its content may be partial.
        return dest;
    }

    public static void deleteFile(File file) {
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    public static File newFile(String dir, String name) {
        return new File(dir, name);
    }

    /**
     * The CRC32 of the content in hex.
     */
    public static String calculateCrc32(File file) {
        CheckedInputStream in = null;
        try {
            in = new CheckedInputStream(new FileInputStream(file), new CRC32());
            // Reading everything into a blackhole pushes each byte through the CRC32.
            Okio.buffer(Okio.source(in)).readAll(Okio.blackhole());
            // The hex has no leading zeros: a checksum of 0x00ab12cd gives "ab12cd". A read error
            // gives null.
            return Long.toHexString(in.getChecksum().getValue());
        } catch (IOException e) {
            MLog.w("FileUtils", "calculateCrc32", e);
            return null;
        } finally {
            IOUtils.close(in);
        }
    }

    /**
     * The MD5 of the content in lower-case hex.
     */
    public static String getMd5ByFile(File file) {
        Source source = null;
        try {
            source = Okio.source(file);
            HashingSink md5 = HashingSink.md5(Okio.blackhole());
            // Every byte passes through the MD5 sink into a blackhole. hex() gives 32 lower-case
            // digits.
            Okio.buffer(source).readAll(md5);
            return md5.hash().hex();
        } catch (IOException e) {
            MLog.w("FileUtils", "getMd5ByFile", e);
            return null;
        } finally {
            IOUtils.close(source);
        }
    }
}
