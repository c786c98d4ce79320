package com.huawei.hae.mcloud.bundle.log;

import android.content.Context;
import android.util.Log;

import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.DateUtils;
import com.huawei.hae.mcloud.bundle.base.util.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and appends each entry as one line to the day's file
 * &lt;log dir&gt;/yyyy-MM-dd.mlog, which LogUpload uploads.
 */
public final class MLog {

    private MLog() {
    }

    public static void p(String tag, String msg) {
        Log.i(tag, msg);
        write(tag, msg);
    }

    public static void w(String tag, String msg, Throwable e) {
        Log.w(tag, msg, e);
        write(tag, msg + " " + e);
    }

    public static File getLogDir() {
        return new File(AppUtils.getContext().getFilesDir(), "log");
    }

    /**
     * Before AppUtils.init there is no folder to write to, so the entry goes to android.util.Log only.
     */
    private static synchronized void write(String tag, String msg) {
        Context context = AppUtils.getContext();
        if (context == null) {
            return;
        }
        File dir = getLogDir();
        dir.mkdirs();
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());
        FileWriter writer = null;
        try {
            writer = new FileWriter(new File(dir, day + ".mlog"), true);
            writer.write(DateUtils.getCurrentTime() + " " + tag + " " + String.valueOf(msg).replace('\n', ' ') + "\n");
        } catch (IOException e) {
            Log.w(tag, "MLog.write", e);
        } finally {
            IOUtils.close(writer);
        }
    }
}
