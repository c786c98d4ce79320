package com.huawei.hae.mcloud.bundle.base.download;

public final class DownloadConstants {

    /**
     * At most so many ranges are fetched at once.
     */
    public static final int RANGE_COUNTS_MAX = 3;

    /**
     * Bytes of one range in the .cfg file: its start and end as two longs.
     */
    public static final int EACH_TEMP_SIZE = 16;

    public static final int BUFFER_SIZE = 8192;

    private DownloadConstants() {
    }
}
