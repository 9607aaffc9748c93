/*
 * Runs submitted tasks one after another on WorkerPool's executor. execute queues a wrapper, and
 * each wrapper schedules the next queued task when it finishes, so this instance hands at most one
 * task to the pool at a time. active holds the wrapper in flight, and both methods synchronize on
 * the instance to guard it and the queue.
 */
package com.ucweb.union.base.thread;

import com.ucweb.union.base.debug.Assertions;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * An executor that runs its tasks one at a time, in order, on {@link WorkerPool#getExecutor()}.
 */
public final class SerialExecutor extends AbstractExecutorService {

    private final LinkedList<Runnable> tasks = new LinkedList<>();
    private Runnable active;

    public static final SerialExecutor DEFAULT_EXECUTOR = new SerialExecutor();
    public static final SerialExecutor SERIAL_EXECUTOR = new SerialExecutor();

    @Override
    public final synchronized void execute(final Runnable command) {
        // The wrapper reports any throwable and still calls scheduleNext in finally, so a failing
        // task does not stall the queue.
        tasks.offer(new Runnable() {
            @Override
            public final void run() {
                try {
                    if (command != null) { command.run(); }
                } catch (final Throwable e) {
                    Assertions.reportError(e);
                } finally {
                    scheduleNext();
                }
            }
        });

        // Starts the chain only when nothing is running; otherwise the running wrapper picks this
        // task up when it finishes.
        if (active == null) { scheduleNext(); }
    }

    protected final synchronized void scheduleNext() {
        active = tasks.poll();
        if (active != null) { WorkerPool.getExecutor().execute(active); }
    }

    @Override public final void shutdown() { }

    @Override public final List<Runnable> shutdownNow() { return null; }

    @Override public final boolean isShutdown() { return false; }

    @Override public final boolean isTerminated() { return false; }

    @Override public final boolean awaitTermination(final long timeout, final TimeUnit unit) throws InterruptedException { return false; }

}
