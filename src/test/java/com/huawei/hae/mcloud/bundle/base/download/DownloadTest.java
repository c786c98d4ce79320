/*
 * Checks the multi-range downloader against the test server, which serves whatever is written into
 * its files/ folder. Each test builds a request whose callback counts successes, records the first
 * and latest progress and any failure, and can stop, cancel or truncate the source at a chosen
 * byte. done runs the download on a worker thread and waits for an outcome. The tests cover a full
 * ranged download, reuse or refetch of a finished file, stop and resume from the .tmp and .cfg
 * files, a hand-edited .cfg, a range cut short, and a single-stream download with ranges off.
 */
package com.huawei.hae.mcloud.bundle.base.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.huawei.hae.mcloud.bundle.StubHost;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadInfo;
import com.huawei.hae.mcloud.bundle.base.download.model.DownloadRequest;
import com.huawei.hae.mcloud.bundle.base.download.task.MultiDownloadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Random;

import stub.AppServerStub;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    private AppServerStub server;
    private File saveDir;
    private byte[] content;
    /**
     * Reset by request(), so after each done it counts only that run's onSuccess calls.
     */
    private int successes;
    /**
     * The latest progress value. After a full run it equals the file length.
     */
    private long current;
    /**
     * The first progress value of a run, or -1 before any arrives. A resumed run should start
     * where the stopped one left off.
     */
    private long first;
    private String failure;
    private boolean cancelled;

    @Before
    public void setUp() throws Exception {
        server = StubHost.start();
        saveDir = Files.createTempDirectory("save").toFile();
        // 9,000,007 bytes, large enough to be split into several ranges.
        content = serve("big.bin", 9 * 1000 * 1000 + 7);
    }

    private byte[] serve(String name, int size) throws Exception {
        byte[] bytes = new byte[size];
        // Seeding with the size gives the same bytes for the same size on every run, so the saved
        // copy can be compared with the returned array.
        new Random(size).nextBytes(bytes);
        Files.write(new File(server.folder(), "files/" + name).toPath(), bytes);
        return bytes;
    }

    private DownloadRequest request(String name, long stopAt) {
        return request(name, stopAt, "status");
    }

    /** At stopAt: "status" stops with statusCode 2, "cancel" with cancel(getKey()), "cut" cuts the served file short. */
    private DownloadRequest request(String name, long stopAt, String how) {
        // Clears every field the callback writes, so the results of one run never carry over into
        // the next.
        cancelled = false;
        successes = 0;
        current = 0;
        first = -1;
        failure = null;
        // A one-element array lets the callback reach the request it belongs to, which is only
        // assigned once the constructor returns.
        DownloadRequest[] request = new DownloadRequest[1];
        request[0] = new DownloadRequest(server.url() + "/files/" + name, saveDir.getPath(), name, new DownloadCallback() {
            @Override
            public void onProgress(long now, long total) {
                current = now;
                first = first < 0 ? now : first;
                // Each branch fires on every progress call at or past stopAt, not only on the
                // first.
                if (now >= stopAt && how.equals("cancel")) {
                    cancelled = true;
                    new MultiDownloadTask().cancel(request[0].getKey());
                } else if (now >= stopAt && how.equals("cut")) {
                    try (RandomAccessFile served = new RandomAccessFile(new File(server.folder(), "files/" + name), "rw")) {
                        // Truncating the served file to zero bytes leaves the ranges still being
                        // fetched with less than they asked for.
                        served.setLength(0);
                    } catch (IOException e) {
                        throw new AssertionError(e);
                    }
                } else if (now >= stopAt) {
                    // Status 2 is a stop: the run ends with neither success nor failure, and its
                    // .tmp and .cfg files stay for a later resume.
                    request[0].setStatusCode(2);
                }
            }

            @Override
            public void onSuccess(DownloadInfo info) {
                successes++;
            }

            @Override
            public void onFailure(int code, String message) {
                failure = code + " " + message;
            }
        });
        return request[0];
    }

    /** Runs done on a worker thread, as an app would, and idles the main thread until it ends. */
    private void done(DownloadRequest request) throws Exception {
        Thread worker = new Thread(() -> new MultiDownloadTask().done(request));
        worker.start();
        // First waits for done itself to return, then for any callback posted to the main thread
        // to land.
        StubHost.await(() -> !worker.isAlive());
        // !request.isOnGoing() covers a stop, which reports neither success nor failure.
        StubHost.await(() -> successes > 0 || failure != null || !request.isOnGoing() || cancelled);
    }

    private File saved(String name) {
        return new File(saveDir, name);
    }

    @Test
    public void downloadsInRangesByteForByte() throws Exception {
        done(request("big.bin", Long.MAX_VALUE));
        assertEquals(1, successes);
        // current reaching the full length shows progress was reported up to the last byte.
        assertEquals(content.length, current);
        assertArrayEquals(content, Files.readAllBytes(saved("big.bin").toPath()));
        // No .tmp is left behind once the download succeeds.
        assertFalse(saved("big.bin.tmp").exists());

        // complete and matching: reported done at once; changed: deleted and fetched again
        done(request("big.bin", Long.MAX_VALUE));
        // The new request reset successes, so 1 here means the finished file was reported as a
        // success again.
        assertEquals(1, successes);
        // Three bytes that no longer match the served content.
        Files.write(saved("big.bin").toPath(), new byte[]{1, 2, 3});
        done(request("big.bin", Long.MAX_VALUE));
        assertEquals(1, successes);
        // The changed file was discarded and the full content downloaded again.
        assertArrayEquals(content, Files.readAllBytes(saved("big.bin").toPath()));
    }

    @Test
    public void stopsKeepingItsFilesThenResumes() throws Exception {
        // large enough that the stop, taken on the main thread, comes well before the end
        content = serve("large.bin", 40 * 1000 * 1000);
        // Stops at the first progress of 2,000,000 bytes or more, out of 40,000,000.
        DownloadRequest request = request("large.bin", 2 * 1000 * 1000);
        done(request);
        assertEquals(0, successes);
        assertTrue(saved("large.bin.tmp").exists());
        assertTrue(saved("large.bin.cfg").exists());
        long stoppedAt = current;

        done(request("large.bin", Long.MAX_VALUE));
        assertEquals(1, successes);
        // The resumed run's first progress equals where the stop left off, so it continued from
        // the saved position rather than from zero.
        assertEquals(stoppedAt, first);
        assertEquals(content.length, current);
        assertArrayEquals(content, Files.readAllBytes(saved("large.bin").toPath()));
    }

    @Test
    public void resumeFetchesAnEmptyFirstRangeAndSkipsTheFinishedOnes() throws Exception {
        content = serve("large.bin", 40 * 1000 * 1000);
        done(request("large.bin", 2 * 1000 * 1000));
        // as if the first range had no bytes yet and the others had finished: bytes in, start past end
        try (RandomAccessFile cfg = new RandomAccessFile(saved("large.bin.cfg"), "rw");
             RandomAccessFile tmp = new RandomAccessFile(saved("large.bin.tmp"), "rw")) {
            // The .cfg holds 16 bytes per range, a start and an end as longs. Writing 0 at offset
            // 0 resets range 0's start to the beginning of the file.
            cfg.writeLong(0);
            for (int slot : new int[]{1, 2}) {
                cfg.seek(slot * 16L);
                long start = cfg.readLong();
                // The stored end is inclusive, so end + 1, capped at the file length, is where the
                // range finishes. For example, a range stored as 100 to 199 is copied up to 200.
                long finished = Math.min(cfg.readLong() + 1, content.length);
                tmp.seek(start);
                // Copies the real bytes for the range into .tmp and then moves its start up to its
                // end, so the downloader finds the range already complete.
                tmp.write(content, (int) start, (int) (finished - start));
                cfg.seek(slot * 16L);
                cfg.writeLong(finished);
            }
        }

        done(request("large.bin", Long.MAX_VALUE));
        // Ranges whose start has reached their end, and a range starting again from 0, must not
        // produce a failure.
        assertNull(failure);
        assertEquals(1, successes);
        assertEquals(content.length, current);
        assertArrayEquals(content, Files.readAllBytes(saved("large.bin").toPath()));
    }

    @Test
    public void cancelByKeyStopsTheDownloadKeepingItsFiles() throws Exception {
        content = serve("large.bin", 40 * 1000 * 1000);
        // Cancels by key from inside onProgress, the way an app would from its own code.
        done(request("large.bin", 2 * 1000 * 1000, "cancel"));
        assertEquals(0, successes);
        // A cancel keeps the partial files just as a stop does, so the next request resumes from
        // them.
        assertTrue(saved("large.bin.tmp").exists());
        assertTrue(saved("large.bin.cfg").exists());

        done(request("large.bin", Long.MAX_VALUE));
        assertEquals(1, successes);
        assertArrayEquals(content, Files.readAllBytes(saved("large.bin").toPath()));
    }

    @Test
    public void aRangeCutShortIsAFailure() throws Exception {
        content = serve("large.bin", 40 * 1000 * 1000);
        done(request("large.bin", 2 * 1000 * 1000, "cut"));
        assertEquals(0, successes);
        // The short range is reported with code -1, followed by a space and the message.
        assertTrue(failure, failure.startsWith("-1 "));
    }

    @Test
    public void singleStreamWhenRangesAreOffAndFailures() throws Exception {
        // StubHost.start turns this back on before the next test.
        server.rangesOn = false;
        done(request("big.bin", Long.MAX_VALUE));
        assertEquals(1, successes);
        assertArrayEquals(content, Files.readAllBytes(saved("big.bin").toPath()));

        done(request("missing.bin", Long.MAX_VALUE));
        // A file that is not in files/ gives the server's 404 as the failure code.
        assertTrue(failure, failure.startsWith("404 "));
    }
}
