/*
 * Checks that the external storage root has at least the given number of usable bytes.
 */
package com.huawei.hae.mcloud.bundle.base.util;

import android.os.Environment;

public final class SDCardUtils {

    private SDCardUtils() {
    }

    public static boolean isFreeSpaceEnough(long bytes) {
        return Environment.getExternalStorageDirectory().getUsableSpace() >= bytes;
    }
}
