/*
 * Shared setup for the Robolectric tests. start builds the test server once per JVM with two
 * accounts. On every call it also turns ranges back on, runs AppUtils.init and stores the server
 * url as hostUrl. await drives the paused main looper, so callbacks posted there run while the
 * test thread waits.
 */
package com.huawei.hae.mcloud.bundle;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.huawei.hae.mcloud.bundle.base.util.AppUtils;
import com.huawei.hae.mcloud.bundle.base.util.SPUtils;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import stub.AppServerStub;

/**
 * Starts the stand-in server once, and does the host app's start before each test.
 */
public final class StubHost {
    /**
     * Static, so every test class reuses one server, its folder and its accounts.
     */
    private static AppServerStub sServer;

    private StubHost() {
    }

    public static AppServerStub start() throws IOException {
        if (sServer == null) {
            // The second account is flagged true, which the login tests see as a sign-in answered
            // with 1103.
            sServer = new AppServerStub(Files.createTempDirectory("stub").toFile(), 7)
                    .account("alice", "s3cret&1", "u001", false)
                    .account("bob", "old", "u002", true);
        }
        // Reset on each call because a download test turns ranges off.
        sServer.rangesOn = true;
        AppUtils.init(RuntimeEnvironment.getApplication());
        SPUtils.put(AppUtils.getContext(), "hostUrl", sServer.url());
        return sServer;
    }

    /**
     * Runs what was posted to the main thread until the condition holds, 30 s at most.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Robolectric's main looper runs posted tasks only when it is idled, so without this no
        // main-thread callback would fire.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails with "timed out" if the condition is still false after 30 s.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
