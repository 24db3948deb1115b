/*
 * Runs SimpleTask instances on one of two daemon pools: a cached pool for parallel work, or a
 * single thread that runs submissions one after another in order. The delayed variants wait on a
 * third, single scheduled thread. When the delay ends, that thread only hands the task to the
 * chosen pool, so the task's own run does not tie it up. A task can be cancelled until it starts,
 * and its runtime failures are logged through Agl.
 */
package com.dc.angry.utils.common;

import com.dc.angry.utils.log.Agl;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public final class ThreadUtils {

    private static final ExecutorService CACHED = Executors.newCachedThreadPool(factory("angry-cached"));
    private static final ExecutorService SINGLE = Executors.newSingleThreadExecutor(factory("angry-single"));
    private static final ScheduledExecutorService DELAY = Executors.newSingleThreadScheduledExecutor(factory("angry-delay"));

    private ThreadUtils() {
    }

    public static <T> void executeByCached(SimpleTask<T> task) {
        CACHED.execute(task::run);
    }

    public static <T> void executeBySingle(SimpleTask<T> task) {
        SINGLE.execute(task::run);
    }

    public static <T> void executeByCachedWithDelay(SimpleTask<T> task, long delay, TimeUnit unit) {
        DELAY.schedule(() -> executeByCached(task), delay, unit);
    }

    public static <T> void executeBySingleWithDelay(SimpleTask<T> task, long delay, TimeUnit unit) {
        DELAY.schedule(() -> executeBySingle(task), delay, unit);
    }

    private static ThreadFactory factory(String name) {
        return r -> {
            Thread t = new Thread(r, name);
            // Daemon threads do not keep the JVM alive at exit.
            t.setDaemon(true);
            return t;
        };
    }

    public abstract static class SimpleTask<T> {
        private volatile boolean mCancelled;

        public abstract void exec();

        public void cancel() {
            mCancelled = true;
        }

        /**
         * A failing task is logged rather than left to kill the pool thread (and with it the app).
         */
        private void run() {
            // The flag is read only here, so cancelling after exec has started has no effect.
            if (mCancelled) {
                return;
            }
            try {
                exec();
            } catch (RuntimeException e) {
                Agl.e(ExHandleUtils.exMsg(e));
            }
        }
    }
}
