/*
 * Walks the library's main features in order against a local test server: sign-in, an app version
 * check, a file download and a log upload. Each step starts work whose callback calls print. await
 * then runs main-thread tasks until print has set result[0], so the steps never overlap. The
 * server is built with one account and a file under files/. AppUtils.init and the stored hostUrl
 * point the library at that server before any call.
 */
package com.huawei.hae.mcloud.bundle;

import com.huawei.hae.mcloud.bundle.base.download.DownloadCallback;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadInfo;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadRequest;
import com.huawei.hae.mcloud.bundle.base.download.task.MultiDownloadTask;
import com.huawei.hae.mcloud.bundle.base.login.Login;
import com.huawei.hae.mcloud.bundle.base.login.LoginCallback;
import com.huawei.hae.mcloud.bundle.base.login.model.User;
import com.huawei.hae.mcloud.bundle.base.logupload.LogUpload;
import com.huawei.hae.mcloud.bundle.base.logupload.LogUploadCallback;
import com.huawei.hae.mcloud.bundle.base.upgrade.CheckAppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.bean.WeLinkAppVersion;
import com.huawei.hae.mcloud.bundle.base.upgrade.callback.WeLinkAppCallback;
import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

import stub.AppServerStub;

/**
 * The host app's part, against the stand-in server: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * One slot shared by the callbacks and await. A non-null value means the current step has
     * answered.
     */
    private final String[] result = new String[1];

    private void print(String text) {
        System.out.println(text);
        // Set last, after printing, so await sees the answer only once the text is out.
        result[0] = text;
    }

    private void await() throws InterruptedException {
        StubHost.await(() -> result[0] != null);
        // Cleared so that the next step waits for its own answer and not this one.
        result[0] = null;
    }

    @Test
    public void run() throws Exception {
        AppServerStub server = new AppServerStub(Files.createTempDirectory("example").toFile(), 600)
                .account("alice", "secret", "u001", false);
        // The file the download step fetches. It is 12 bytes, so a success prints "12 bytes in
        // manual.txt".
        Files.write(new File(server.folder(), "files/manual.txt").toPath(), "The manual.\n".getBytes("UTF-8"));

        AppUtils.init(RuntimeEnvironment.getApplication());
        // The library reads the server address from this key through AppUtils.getHostUrl, so it
        // must be stored before the first request.
        SPUtils.put(AppUtils.getContext(), "hostUrl", server.url());

        new Login("alice", "secret").login(new LoginCallback() {
            @Override
            public void onSuccess(User user) {
                print("login: " + user.getLoginName() + ", userId " + user.getUserId());
            }

            @Override
            public void onFailure(int code, String message) {
                print("login failed: " + code + " " + message);
            }
        });
        // Sign-in must finish first, since the version check, download and upload run against the
        // signed-in session.
        await();

        new CheckAppVersion().checkWeLinkAppVersion("demo.app", "15", null, null, new WeLinkAppCallback() {
            @Override
            public void onSuccess(WeLinkAppVersion version) {
                print("app version 15: version_status " + version.version_status);
            }

            @Override
            public void onFailure(int code, String message) {
                print("version check failed: " + code + " " + message);
            }
        });
        await();

        final DownloadRequest request = new DownloadRequest(server.url() + "/files/manual.txt",
                Files.createTempDirectory("downloads").toString(), "manual.txt", new DownloadCallback() {
            @Override
            public void onProgress(long current, long total) {
            }

            @Override
            public void onSuccess(DownloadInfo info) {
                print("download: " + new File(info.getSavePath(), info.getFileName()).length() + " bytes in " + info.getFileName());
            }

            @Override
            public void onFailure(int code, String message) {
                print("download failed: " + code + " " + message);
            }
        });
        // done returns only when the download ends, so it runs on a worker thread. That leaves the
        // test thread free to idle the main looper in await.
        new Thread(() -> new MultiDownloadTask().done(request)).start();
        await();

        new LogUpload("", new LogUploadCallback() {
            @Override
            public void onSuccess(String message) {
                print("log upload: " + message);
            }

            @Override
            public void onFailure(int code, String message) {
                print("log upload failed: " + code + " " + message);
            }
        }).upload();
        await();
        // Stopped only after the last answer, because every step above needs the server.
        server.stop();
    }
}
