package com.huawei.hae.mcloud.bundle.base.upgrade.bean;

/**
 * The W3 store's answer. version_status: 101 up to date, 102 update offered, 103 update forced,
 * 104 unknown or withdrawn.
 */
public class W3AppVersion {
    public String status;
    public int MS_LATEST_VERSION;
    public int version_status;
}
