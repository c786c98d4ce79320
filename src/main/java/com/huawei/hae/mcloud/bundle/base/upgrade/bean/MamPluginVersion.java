package com.huawei.hae.mcloud.bundle.base.upgrade.bean;

/**
 * The MAM store's answer for one plugin; bundleId carries the check result.
 */
public class MamPluginVersion {
    public String bundleId;
    public int version_status;
}
