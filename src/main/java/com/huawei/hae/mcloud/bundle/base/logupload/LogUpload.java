/*
 * Uploads the app's log files. Files are picked from MLog's log directory, each is gzipped into a
 * temp subdirectory, and each is sent as its own asynchronous upload with metadata headers. Every
 * outcome feeds processResult, which counts down from the file total and reports once to the
 * LogUploadCallback. When an upload returns code 0, its original file is moved into temp on a
 * shared pool and its gzip is deleted. upload resets only fileCounts, so isSuccess and the
 * collected results carry over if one instance uploads twice.
 */
package com.huawei.hae.mcloud.bundle.base.logupload;

import android.text.TextUtils;

import com.huawei.hae.mcloud.bundle.base.Lark;
import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.network.Network;
import com.huawei.hae.mcloud.bundle.base.network.callback.BeanCallback;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.DateUtils;
import com.huawei.hae.mcloud.bundle.base.util.FileUtils;
import com.huawei.hae.mcloud.bundle.base.util.IOUtils;
import com.huawei.hae.mcloud.bundle.base.util.NetUtils;
import com.huawei.hae.mcloud.bundle.base.util.StringUtils;
import com.huawei.hae.mcloud.bundle.log.MLog;

import java.io.File;
import java.io.FilenameFilter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

public class LogUpload {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();

    /**
     * For example, with 4 processors the pool keeps 5 core threads and may grow to 9.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;

    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final int KEEP_ALIVE = 1;

    private static final String FORMAT_DATE = "yyyy-MM-dd HH:mm:ss";

    /**
     * Bounded to 128 tasks. ThreadPoolExecutor adds threads beyond the core size only once this
     * queue is full, and by default it rejects new tasks when both the queue and the threads are
     * exhausted.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    private static final String TYPE_SYSTEM = "System";

    private static Executor sExecutor = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue);

    /**
     * Starts true and is cleared by a missing file, a null result, a non-zero code or onFailure;
     * nothing sets it back.
     */
    private boolean isSuccess = true;

    private LogUploadCallback callback;

    private int fileCounts;

    private String gzipExtension = "gzip";

    private String tempDirName = "temp";

    /**
     * Set by getLogFiles, which must run before the gzip names are built.
     */
    private String gzipPath;

    private String date;

    private List<UploadResult> uploadResults;

    public LogUpload(String date, LogUploadCallback callback) {
        this.date = date;
        this.callback = callback;
    }

    /**
     * upload log.
     */
    public void upload() {
        final File[] files = getLogFiles();
        fileCounts = 0;
        // With no files, fileCounts is 0, so the single failure result takes it to -1 and
        // processResult reports onFailure at once.
        if (files == null || files.length == 0) {
            isSuccess = false;
            processResult(new UploadResult(27001, "The log file does not exist"));
            return;
        }
        // Set to the full total before any upload starts, so a result arriving during the loop
        // cannot bring the count to zero early.
        fileCounts = files.length;
        for (final File file : files) {
            // Example: ".../log/app.mlog" becomes gzipPath + "/app.gzip", and "a.b.mlog" gives
            // "a.b.gzip". A name with no "." is kept whole.
            String[] paths = file.getAbsolutePath().split("/");
            paths[0] = paths[paths.length - 1];
            paths[0] = paths[0].lastIndexOf(".") < 0 ? paths[0] : paths[0].substring(0, paths[0].lastIndexOf("."));
            StringBuffer fileName = new StringBuffer();
            fileName.append(gzipPath).append(File.separator).append(paths[0]).append(".").append(gzipExtension);
            File desFile = new File(fileName.toString());
            final File gzipFile = FileUtils.GzipCompress(file, desFile);
            Map<String, String> header = buildHeader(gzipFile.getName());
            Network.upload(getUrl(), header, gzipFile, new BeanCallback<UploadResult>(UploadResult.class) {

                @Override
                public void onSuccess(Map<String, String> headers, UploadResult result) {
                    // A missing response body counts as a failure with code 27002.
                    if (result == null) {
                        isSuccess = false;
                        result = new UploadResult(27002, "unknown error",
                                gzipFile.getName());
                    } else {
                        result.fileName = gzipFile.getName();
                        // Only code 0 moves the original and removes the gzip. A failed file stays
                        // in the log directory, so a later run lists it again.
                        if (result.errorCode == 0) {
                            moveLogFileToTemp(file);
                            FileUtils.deleteFile(gzipFile);
                        } else {
                            isSuccess = false;
                        }
                    }
                    processResult(result);
                }

                @Override
                public void onFailure(int errorCode, String errorMsg) {
                    MLog.p("LogUpload", errorMsg);
                    isSuccess = false;
                    processResult(new UploadResult(errorCode, errorMsg, gzipFile.getName()));
                }
            });

        }
    }

    /**
     * Synchronized because results for different files may arrive on different threads, and they
     * all share the list, the counter and the flag.
     */
    private synchronized void processResult(UploadResult result) {
        if (uploadResults == null) {
            uploadResults = new ArrayList<UploadResult>();
        }
        uploadResults.add(result);
        fileCounts--;
        // Without a callback, results are still collected but nothing is notified.
        if (fileCounts <= 0 && callback != null) {
            if (isSuccess) {
                MLog.p("LogUpload",
                        "LogUpload.upload sucess" + ".End time :"+DateUtils.getCurrentTime());
                callback.onSuccess("log files upload success");
            } else {
                // The message is the toString of every collected result, successful ones included,
                // and it is sent with code 27003.
                String errorMsg = uploadResults.toString();
                MLog.p("LogUpload",
                        StringUtils.formatWithDefault("LogUpload.upload failure.End time:%s, error message is: %s", DateUtils
                                .getCurrentTime(), errorMsg));
                callback.onFailure(27003, errorMsg);
            }
        }
    }

    private Map<String, String> buildHeader(String gzipName) {
        Map<String, String> nameValuePairs = new HashMap<String, String>();
        nameValuePairs.put("errorType", TYPE_SYSTEM);
        nameValuePairs.put("networkType", NetUtils.getNetworkType());
        nameValuePairs.put("packageName", AppUtils.getContext().getPackageName());
        // Records the time the header is built, in the device's default time zone, not the time
        // the log was written.
        String errorOccurDate = new SimpleDateFormat(FORMAT_DATE).format(new Date());
        nameValuePairs.put("errorOccurDate", errorOccurDate);
        User user = Lark.getUser();
        if (user != null) {
            // The userId header takes the login name and is left out when no user is available.
            nameValuePairs.put("userId", user.getLoginName());
        }
        nameValuePairs.put("fileName", gzipName);
        return nameValuePairs;
    }

    private File[] getLogFiles() {
        File logDir = MLog.getLogDir();
        if (!logDir.exists()) {
            return null;
        }
        gzipPath = logDir.getAbsolutePath() + File.separator + tempDirName;
        File gzipDir = new File(gzipPath);
        if (!gzipDir.exists()) {
            gzipDir.mkdir();
        }

        return logDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // With no date, every name ending in .mlog is taken. With a date, names are
                // matched by prefix only and need not end in .mlog.
                if (TextUtils.isEmpty(date)) {
                    return name.endsWith(".mlog");
                }
                return name.startsWith(date);
            }
        });

    }

    private String getUrl() {
        String preUrl = AppUtils.getHostUrl();
        return preUrl + "/fg/ClientLog";
    }

    private void moveLogFileToTemp(final File source) {
        if (source == null) {
            return;
        }
        sExecutor.execute(new Runnable() {
            @Override
            public void run() {
                BufferedSource bufferedSource = null;
                BufferedSink bufferedSink = null;

                // Built from the source's parent, so for files listed from the log directory this
                // is the same directory as gzipPath.
                File newFilePath = new File(source.getParent() + File.separator
                        + tempDirName);
                if (!newFilePath.exists()) {
                    newFilePath.mkdirs();
                }
                File targetFile = new File(newFilePath, source.getName());
                try {
                    bufferedSource = Okio.buffer(Okio.source(source));
                    bufferedSink = Okio.buffer(Okio.sink(targetFile));
                    bufferedSink.writeAll(bufferedSource);
                    bufferedSink.flush();
                    // The original is deleted only after the copy has been written and flushed, so
                    // a failed copy leaves it in place.
                    source.delete();
                } catch (Exception e) {
                    MLog.w("LogUpload", "", e);
                } finally {
                    // Both streams are closed whether or not the copy succeeded.
                    IOUtils.close(bufferedSink, bufferedSource);
                }
            }
        });
    }
}
