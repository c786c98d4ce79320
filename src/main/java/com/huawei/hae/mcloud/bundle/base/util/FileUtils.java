package com.huawei.hae.mcloud.bundle.base.util;

import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.GZIPOutputStream;

public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Writes the gzip of source to dest and returns dest.
     */
    public static File GzipCompress(File source, File dest) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new GZIPOutputStream(new FileOutputStream(dest));
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            MLog.w("FileUtils", "GzipCompress", e);
        } finally {
            IOUtils.close(in, out);
        }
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
        CRC32 crc32 = new CRC32();
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                crc32.update(buffer, 0, read);
            }
        } catch (IOException e) {
            MLog.w("FileUtils", "calculateCrc32", e);
            return null;
        } finally {
            IOUtils.close(in);
        }
        return Long.toHexString(crc32.getValue());
    }

    /**
     * The MD5 of the content in lower-case hex.
     */
    public static String getMd5ByFile(File file) {
        InputStream in = null;
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                md5.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : md5.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            MLog.w("FileUtils", "getMd5ByFile", e);
            return null;
        } finally {
            IOUtils.close(in);
        }
    }
}
