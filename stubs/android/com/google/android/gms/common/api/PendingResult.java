package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

/**
 * Stand-in for Google Play services' PendingResult: the work runs on a background thread; await()
 * blocks until its result is there, setResultCallback delivers it on the main looper.
 */
public class PendingResult<R extends Result> {

    private static final ExecutorService WORKERS = Executors.newCachedThreadPool(work -> {
        Thread thread = new Thread(work, "play-services-stand-in");
        thread.setDaemon(true);
        return thread;
    });

    private final CountDownLatch done = new CountDownLatch(1);
    private volatile R result;
    private ResultCallback<? super R> callback;

    /**
     * Starts the work, which must not throw: a failure is a result with a failed Status.
     */
    public PendingResult(Supplier<R> work) {
        WORKERS.execute(() -> {
            result = work.get();
            done.countDown();
            deliver();
        });
    }

    public R await() {
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        synchronized (this) {
            this.callback = callback;
        }
        deliver();
    }

    private void deliver() {
        ResultCallback<? super R> to;
        synchronized (this) {
            if (callback == null || done.getCount() > 0) {
                return;
            }
            to = callback;
            callback = null;
        }
        R delivered = result;
        new Handler(Looper.getMainLooper()).post(() -> to.onResult(delivered));
    }
}
