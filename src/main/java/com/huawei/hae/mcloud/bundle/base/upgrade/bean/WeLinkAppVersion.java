package com.huawei.hae.mcloud.bundle.base.upgrade.bean;

/**
 * The WeLink store's answer for an app: status "1" with the result, else msg.
 */
public class WeLinkAppVersion {
    public String status;
    public String msg;
    public Result result;
    public int version_status;

    public static class Result {
        public String status;
    }
}
