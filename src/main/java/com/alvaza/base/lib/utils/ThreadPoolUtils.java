/*
 * Runs work on one shared cached thread pool, and for ThreadPoolRunnable tasks it routes the end
 * and progress callbacks back to the main looper through one shared Handler.
 */
package com.alvaza.base.lib.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池：后台执行任务，开始、进度与结束回调在主线程
 */
public final class ThreadPoolUtils {

    private static final ExecutorService POOL = Executors.newCachedThreadPool();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private ThreadPoolUtils() {
    }

    public static void execute(Runnable runnable) {
        POOL.execute(runnable);
    }

    /**
     * onStart在调用线程执行，onBackground在线程池执行，onEnd与进度在主线程执行
     */
    public static void executeEx(final ThreadPoolRunnable runnable) {
        // This runs on the calling thread before the task is submitted, so it finishes before
        // onBackground starts, and if it throws, the task is never queued.
        runnable.onStart();
        POOL.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    runnable.onBackground();
                } finally {
                    // Posting from finally means onEnd still runs on the main thread when
                    // onBackground throws; the exception then goes on up the pool thread after the
                    // post.
                    MAIN.post(new Runnable() {
                        @Override
                        public void run() {
                            runnable.onEnd();
                        }
                    });
                }
            }
        });
    }

    public static abstract class ThreadPoolRunnable {

        public void onStart() {
        }

        public abstract void onBackground();

        public void onEnd() {
        }

        public void onprogressUpdate(int progress) {
        }

        protected final void publishProgress(final int progress) {
            // Updates published during onBackground reach the main queue before the onEnd post, so
            // the handler delivers them first.
            MAIN.post(new Runnable() {
                @Override
                public void run() {
                    onprogressUpdate(progress);
                }
            });
        }
    }
}
