/*
 * Writes log files into MLog's log folder, runs LogUpload against the stub server from StubHost,
 * and checks both what the server stored and where the local files end up. The callback in
 * upload() fills the shared answer array, so a test clears answer[0] before each further upload;
 * otherwise the next wait would see the old result.
 */
package com.huawei.hae.mcloud.bundle.base.logupload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.huawei.hae.mcloud.bundle.StubHost;
import com.huawei.hae.mcloud.bundle.log.MLog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPInputStream;

import stub.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class LogUploadTest {
    private AppServerStub server;
    private File logDir;
    /**
     * Slot 0 holds 0 on success or the failure code, and slot 1 holds the message; null in slot 0
     * means no result yet.
     */
    private final Object[] answer = new Object[2];

    @Before
    public void setUp() throws Exception {
        server = StubHost.start();
        MLog.p("LogUploadTest", "start");
        logDir = MLog.getLogDir();
    }

    private File log(String name, String text) throws Exception {
        File file = new File(logDir, name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private void upload(String date) throws InterruptedException {
        new LogUpload(date, new LogUploadCallback() {
            @Override
            public void onSuccess(String message) {
                answer[0] = 0;
                answer[1] = message;
            }

            @Override
            public void onFailure(int code, String message) {
                answer[0] = code;
                answer[1] = message;
            }
        }).upload();
        StubHost.await(() -> answer[0] != null);
    }

    private String received(String gzipName) throws Exception {
        // The stub keeps each uploaded body under logs/ by the fileName header it came with, so
        // this reads back and un-gzips what one upload carried.
        try (InputStream in = new GZIPInputStream(new FileInputStream(new File(server.folder(), "logs/" + gzipName)))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void uploadsEveryLogAndMovesItToTemp() throws Exception {
        log("2026-01-01.mlog", "first day\n");
        log("2026-01-02.mlog", "second day\n");
        // An empty date is expected to send every log, each as its own gzip named after the log.
        upload("");
        assertEquals(0, answer[0]);
        assertEquals("first day\n", received("2026-01-01.gzip"));
        assertEquals("second day\n", received("2026-01-02.gzip"));
        // The moves into temp/ are awaited, not asserted at once, because they may finish after
        // the callback.
        StubHost.await(() -> new File(logDir, "temp/2026-01-02.mlog").exists() && !new File(logDir, "2026-01-01.mlog").exists());
        assertFalse(new File(logDir, "temp/2026-01-01.gzip").exists());
    }

    @Test
    public void dateRefusedFileAndMissingFolder() throws Exception {
        log("2026-02-01.mlog", "picked\n");
        log("2026-02-02.mlog", "");
        upload("2026-02-01");
        assertEquals(0, answer[0]);
        assertFalse(new File(server.folder(), "logs/2026-02-02.gzip").exists());
        StubHost.await(() -> new File(logDir, "temp/2026-02-01.mlog").exists());

        answer[0] = null;
        // The empty log's gzip decompresses to nothing, which the stub answers with errorCode
        // 27005. LogUpload should report this as failure 27003, with the server code in the
        // message, and keep the gzip in temp/.
        upload("2026-02-02");
        assertEquals(27003, answer[0]);
        assertTrue((String) answer[1], ((String) answer[1]).contains("errorCode=27005"));
        assertTrue(new File(logDir, "temp/2026-02-02.gzip").exists());

        answer[0] = null;
        deleteAll(logDir);
        // With the log folder gone, the same failure code comes back, now carrying errorCode
        // 27001.
        upload("2026-02-01");
        assertEquals(27003, answer[0]);
        assertTrue((String) answer[1], ((String) answer[1]).contains("errorCode=27001"));
    }

    /**
     * Deletes depth first so each folder is empty before its own delete; listFiles gives null for
     * a plain file, which ends the recursion.
     */
    private static void deleteAll(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            deleteAll(children[i]);
        }
        file.delete();
    }
}
