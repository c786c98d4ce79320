package com.huawei.hae.mcloud.bundle.base.network;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs callbacks on the main thread when they were asked for there, else at once.
 */
public final class Dispatcher {

    private static final Dispatcher sDispatcher = new Dispatcher();

    private Dispatcher() {
    }

    public static Dispatcher get() {
        return sDispatcher;
    }

    public void execute(boolean isMainThread, Runnable runnable) {
        if (isMainThread) {
            new Handler(Looper.getMainLooper()).post(runnable);
        } else {
            runnable.run();
        }
    }
}
