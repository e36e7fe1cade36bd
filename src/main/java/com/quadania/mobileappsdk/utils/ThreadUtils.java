package com.quadania.mobileappsdk.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs tasks on a pool sized to the CPUs and hands their results to the main thread. */
public class ThreadUtils {
    private static final ExecutorService CPU_POOL =
            Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors() + 1);
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public static <T> void executeByCpu(final SimpleTask<T> task) {
        CPU_POOL.execute(task);
    }

    /** doInBackground runs on a worker, then onSuccess on the main thread unless cancelled. */
    public abstract static class SimpleTask<T> implements Runnable {
        private volatile boolean cancelled;

        public abstract T doInBackground();

        public void onSuccess(T result) {
        }

        public void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            final T result = doInBackground();
            MAIN.post(() -> {
                if (!cancelled) {
                    onSuccess(result);
                }
            });
        }
    }
}
