package com.ucweb.union.net;

import com.ucweb.union.base.event.EventBus;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * Allows at most 32 running calls overall and 3 per host. Other calls wait in readyCalls in
 * arrival order. Admitted calls are posted as AsyncCallEvent and run through onEventAsync.
 */
public final class Dispatcher {
  /** Maximum number of requests to execute concurrently. */
  private int maxRequests = 32;

  /** Maximum number of requests for each host to execute concurrently. */
  private int maxRequestsPerHost = 3;

  /** Ready async calls in the order they'll be run. */
  private final Deque<AsyncCall> readyCalls = new ArrayDeque<AsyncCall>();

  /** Running asynchronous calls. */
  private final Deque<AsyncCall> runningCalls = new ArrayDeque<AsyncCall>();
  private final EventBus eventBus = EventBus.builder().build();

  @SuppressWarnings("unused")
  private Dispatcher() {
    this((byte) 0);
  }

  private Dispatcher(final byte ignored) {
    eventBus.register(this);
  }

  synchronized void enqueue(final AsyncCall call) {
    // Admitted only if both limits have room; otherwise the call waits for promoteCalls.
    if (runningCalls.size() < maxRequests && runningCallsForHost(call) < maxRequestsPerHost) {
      runningCalls.add(call);
      eventBus.post(new AsyncCallEvent(call));
    } else {
      readyCalls.add(call);
    }
  }

  /** Returns the number of running calls that share a host with {@code call}. */
  private int runningCallsForHost(final AsyncCall call) {
    int result = 0;
    for (final AsyncCall other : runningCalls) {
      // Hosts are compared with equals, so host() must not return null.
      if (other.host().equals(call.host())) result++;
    }
    return result;
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  public final void onEvent(final RunCallEvent event) {
    if (event != null) runCall(event.call);
  }

  public final void onEventAsync(final AsyncCallEvent event) {
    if (event != null) runCall(event.call);
  }

  private void runCall(final AsyncCall call) {
    if (call == null) return;
    call.run();
    finished(call);
  }

  /**
   * Each running call must finish exactly once; a second finish or an unknown call throws
   * AssertionError.
   */
  private synchronized void finished(final AsyncCall call) {
    if (!runningCalls.remove(call)) throw new AssertionError("AsyncCall wasn't running!");
    promoteCalls();
  }

  /**
   * Called with the dispatcher lock held from finished. Calls whose host is at its limit stay
   * queued in place while later calls for other hosts may be promoted.
   */
  private void promoteCalls() {
    if (runningCalls.size() >= maxRequests) return; // Already running max capacity.
    if (readyCalls.isEmpty()) return; // No ready calls to promote.

    for (final Iterator<AsyncCall> i = readyCalls.iterator(); i.hasNext(); ) {
      final AsyncCall call = i.next();

      if (runningCallsForHost(call) < maxRequestsPerHost) {
        i.remove();
        runningCalls.add(call);
        eventBus.post(new AsyncCallEvent(call));
      }

      if (runningCalls.size() >= maxRequests) return; // Reached max capacity.
    }
  }

  ////////////////////////////////////////////////////////////////////////////////////////////////////

  private static final class AsyncCallEvent {
    public final AsyncCall call;

    public AsyncCallEvent(final AsyncCall call) {
      this.call = call;
    }
  }

  private static final class RunCallEvent {
    public AsyncCall call;
  }
}
