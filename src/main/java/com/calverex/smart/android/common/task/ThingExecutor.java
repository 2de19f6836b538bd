/*
 * A process-wide pair of executors: tasks given to executeSingleThread run one at a time in
 * submission order, and the other pool never rejects work.
 */
package com.calverex.smart.android.common.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's background threads: one single-thread executor for ordered work, and a small pool
 * that runs a task on the caller's thread when it is full.
 */
public final class ThingExecutor {
    private static final ThingExecutor INSTANCE = new ThingExecutor();

    private final ExecutorService singleThread = Executors.newSingleThreadExecutor();
    /**
     * Two core threads run tasks first, then up to 16 tasks wait in the queue, then the pool grows
     * to 4 threads. A task that arrives with all four threads busy and the queue full runs on the
     * calling thread. Threads above the core two end after 30 idle seconds.
     */
    private final ThreadPoolExecutor callerRunsPool = new ThreadPoolExecutor(2, 4, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<>(16), new ThreadPoolExecutor.CallerRunsPolicy());

    private ThingExecutor() {
    }

    public static ThingExecutor getInstance() {
        return INSTANCE;
    }

    public void executeSingleThread(Runnable runnable) {
        singleThread.execute(runnable);
    }

    public void excutorCallerRunsPolicy(Runnable runnable) {
        callerRunsPool.execute(runnable);
    }
}
