package com.huawei.hae.mcloud.bundle.base.upgrade.bean;

import java.util.List;

/**
 * The WeLink store's answer for plugins: status "1" with a result for each plugin, else msg.
 */
public class WeLinkPluginVersion {
    public String status;
    public String msg;
    public List<Result> result;

    public static class Result {
        public String status;
        public int version_status;
    }
}
