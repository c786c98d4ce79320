/*
 * Receives a log upload's success message, or a failure code with its message.
 */
package com.huawei.hae.mcloud.bundle.base.logupload;

public interface LogUploadCallback {

    void onSuccess(String message);

    void onFailure(int code, String message);
}
