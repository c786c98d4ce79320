/*
 * Plain holder of a download's task id, file name, save directory and url. WrapHandler uses the
 * save path and file name to rename the finished .tmp file, then passes the holder to onSuccess.
 */
package com.huawei.hae.mcloud.bundle.base.download.model;

public class DownloadInfo {
    private String taskId;
    private String fileName;
    private String savePath;
    private String url;

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
