/*
 * Holds the code, message and file name of one upload answer in public fields. The two-argument
 * constructor leaves fileName null, which toString prints as null.
 */
package com.huawei.hae.mcloud.bundle.base.logupload;

/**
 * The server's answer to one uploaded file.
 */
public class UploadResult {
    public int errorCode;
    public String errorMessage;
    public String fileName;

    public UploadResult(int errorCode, String errorMessage) {
        this(errorCode, errorMessage, null);
    }

    public UploadResult(int errorCode, String errorMessage, String fileName) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return "UploadResult{errorCode=" + errorCode + ", errorMessage='" + errorMessage + "', fileName='" + fileName + "'}";
    }
}
