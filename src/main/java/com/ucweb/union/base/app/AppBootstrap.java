/*
 * Keeps one registry of LifecycleListener objects. Listeners registered before the app is ready
 * are queued, and start runs onStart on each queued one, then sets started and empties the queue.
 * Once initialized and started are both true, register calls the listener at once instead of
 * queuing it.
 */
package com.ucweb.union.base.app;

import com.ucweb.union.base.component.UiScheduler;
import com.ucweb.union.base.debug.Assertions;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects lifecycle listeners and starts them when the app is started.
 */
public final class AppBootstrap {
  // Launch list collects code which needs to get executed
  public final List<LifecycleListener> listeners = new ArrayList<>(3);
  private static AppBootstrap instance;
  public boolean initialized;
  private boolean started;
  private boolean asyncStart;

  public static AppBootstrap getInstance() {
    if (instance == null) {
      instance = new AppBootstrap();
    }
    return instance;
  }

  private AppBootstrap() {
  }

  public final boolean isReady() {
    return initialized && started;
  }

  public final AppBootstrap register(final LifecycleListener listener) {
    // Exactly one flag set means registration between initialize and start, which is reported as
    // misuse.
    if (started != initialized) {
      Assertions.check(false, "Illegal registration between initialize and start");
    }

    if (isReady()) {
      listener.onInit();
      // With asyncStart set, onInit runs now but onStart is posted to the front of the UI queue.
      if (asyncStart) {
        UiScheduler.postAtFront(new Runnable() {
          @Override
          public void run() {
            listener.onStart();
          }
        });
      } else {
        listener.onStart();
      }
    } else {
      listeners.add(listener);
    }
    return this;
  }

  public final AppBootstrap registerAll(LifecycleListener... listeners) {
    for (LifecycleListener listener : listeners) {
      register(listener);
    }
    return this;
  }

  /**
   * Queued listeners get only onStart here, never onInit, and initialized is left untouched.
   */
  public final void start() {
    asyncStart = false;
    for (LifecycleListener listener : listeners) {
      listener.onStart();
    }
    started = true;
    listeners.clear();
  }
}
