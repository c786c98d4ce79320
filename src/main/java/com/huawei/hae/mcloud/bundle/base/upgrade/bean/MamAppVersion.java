package com.huawei.hae.mcloud.bundle.base.upgrade.bean;

/**
 * The MAM store's answer for an app; bundleId carries the check result.
 */
public class MamAppVersion {
    public String bundleId;
    public int version_status;

    @Override
    public String toString() {
        return "MamAppVersion{bundleId='" + bundleId + "', version_status=" + version_status + '}';
    }
}
