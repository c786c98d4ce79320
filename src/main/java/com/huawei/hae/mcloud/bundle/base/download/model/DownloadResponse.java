/*
 * Adds to DownloadInfo the server's status code, a check code, an error message and the file
 * length, which is kept as the raw header text. getTmpFileName appends .tmp to the file name:
 * app.apk gives app.apk.tmp. DownloadTask writes into that file and WrapHandler renames it once
 * the download completes.
 */
package com.huawei.hae.mcloud.bundle.base.download.model;

/**
 * The answer to a download's first request: the download's fields, with what the server said.
 */
public class DownloadResponse extends DownloadInfo {
    private int code;
    private String fileLength;
    private String checkCode;
    private String errorMessage;

    public String getTmpFileName() {
        return getFileName() + ".tmp";
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getFileLength() {
        return fileLength;
    }

    public void setFileLength(String fileLength) {
        this.fileLength = fileLength;
    }

    public String getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(String checkCode) {
        this.checkCode = checkCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
