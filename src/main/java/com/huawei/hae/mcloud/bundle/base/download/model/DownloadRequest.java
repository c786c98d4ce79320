package com.huawei.hae.mcloud.bundle.base.download.model;

import com.huawei.hae.mcloud.bundle.base.download.DownloadCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * One download. statusCode 0 runs it; 1 stops it and drops its temp files; any other value stops
 * it and keeps them, so that the next done resumes.
 */
public class DownloadRequest implements Cloneable {
    private final String url;
    private final String savePath;
    private final String fileName;
    private final DownloadCallback callback;
    private Map<String, String> header = new HashMap<>();
    private Object body;
    private boolean singleThread;
    private volatile int statusCode;
    private long start;
    private long end;

    public DownloadRequest(String url, String savePath, String fileName, DownloadCallback callback) {
        this.url = url;
        this.savePath = savePath;
        this.fileName = fileName;
        this.callback = callback;
        // the first answer then carries Content-Range with the total
        header.put("Range", "bytes=0-");
    }

    public String getKey() {
        return "download_" + url + "|" + savePath + "|" + fileName;
    }

    public String getCacheTempFileName() {
        return fileName + ".cfg";
    }

    public boolean isOnGoing() {
        return statusCode == 0;
    }

    @Override
    public DownloadRequest clone() {
        try {
            DownloadRequest request = (DownloadRequest) super.clone();
            request.header = new HashMap<>(header);
            return request;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getUrl() {
        return url;
    }

    public String getSavePath() {
        return savePath;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadCallback getCallback() {
        return callback;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    /**
     * null for a GET, a Map for a form POST, a String for a JSON POST.
     */
    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }

    public boolean isSingleThread() {
        return singleThread;
    }

    public void setSingleThread(boolean singleThread) {
        this.singleThread = singleThread;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }
}
