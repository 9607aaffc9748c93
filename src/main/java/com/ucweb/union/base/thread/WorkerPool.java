/*
 * One cached pool for the whole process, made when the class loads; it adds threads on demand
 * without a fixed limit.
 */
package com.ucweb.union.base.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The shared background executor.
 */
public final class WorkerPool {

    private static final ExecutorService executor = Executors.newCachedThreadPool();

    private WorkerPool() {}

    public static ExecutorService getExecutor() {
        return executor;
    }
}
