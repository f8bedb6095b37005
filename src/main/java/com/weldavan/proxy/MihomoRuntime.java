package com.weldavan.proxy;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Shared single-thread worker for calls into the Go core, plus a handler
 * for posting results back to the main thread.
 */
public final class MihomoRuntime {
    public static final MihomoRuntime INSTANCE = new MihomoRuntime();

    /**
     * A single thread keeps all Go core calls in order, one at a time.
     */
    private static final ExecutorService worker =
            Executors.newSingleThreadExecutor(MihomoRuntime::newThread);

    /**
     * Bound to the main looper so posted replies run on the UI thread.
     */
    private static final Handler main = new Handler(Looper.getMainLooper());

    private static final AtomicLong generation = new AtomicLong();

    private MihomoRuntime() {
    }

    public final ExecutorService getWorker() {
        return worker;
    }

    public final Handler getMain() {
        return main;
    }

    public final AtomicLong getGeneration() {
        return generation;
    }

    public static Thread newThread(Runnable runnable) {
        return new Thread(runnable,"mihomo-host");
    }
}
