/*
 * Posts runnables to the main thread through a Handler, and state controls whether that works:
 * until init runs, post, postAtFront, postDelayed and remove do nothing. init creates the handler
 * and, from Jelly Bean on, a Choreographer-based FrameRunner whose queue holds pairs of token and
 * runnable. remove clears a runnable from both the handler and that queue.
 */
package com.ucweb.union.base.component;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Choreographer;

import java.util.ArrayList;

public final class UiScheduler {
  private static final int INITIALIZED = 1;
  private static final int RELEASED = 3;
  static Handler handler;
  static FrameRunner frameCallback;
  static Runnable pendingRunnable;
  static int state = RELEASED;

  public static void init() {
    switch (state) {
      default:
        break;

      case RELEASED:
        handler = new Handler(Looper.getMainLooper());
        // Any failure building FrameRunner leaves frameCallback null, and remove then skips the
        // frame queue.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
          try {
            frameCallback = new FrameRunner();
          } catch (Throwable t) {
            frameCallback = null;
          }
        }
        break;

      // State 2 keeps the existing handler and only drops pendingRunnable.
      case 2:
        handler.removeCallbacks(pendingRunnable);
        pendingRunnable = null;
        break;
    }
    state = INITIALIZED;
  }

  public static void post(Runnable r) {
    enqueue(false, r);
  }

  public static void postAtFront(Runnable r) {
    enqueue(true, r);
  }

  private static void enqueue(boolean atFront, Runnable r) {
    if (state == INITIALIZED) {
      if (atFront) {
        handler.sendMessageAtFrontOfQueue(obtainMessage(atFront, r));
      } else {
        handler.sendMessage(obtainMessage(atFront, r));
      }
    }
  }

  public static void postDelayed(Runnable r, long delay) {
    if (state == INITIALIZED) {
      handler.sendMessageDelayed(obtainMessage(false, r), delay);
    }
  }

  public static void remove(Runnable r) {
    if (state == INITIALIZED) {
      handler.removeCallbacks(r, null);
      if (frameCallback != null) {
        FrameRunner fr = frameCallback;
        ArrayList<Object> callbacks = fr.callbacks;
        if (callbacks.isEmpty()) {
          return;
        }
        // Entries are stored in pairs; the runnable is the second of each pair
        for (int i = callbacks.size() - 1; i >= 0; i -= 2) {
          if (callbacks.get(i) == r) {
            callbacks.remove(i);
            callbacks.remove(i - 1);
          }
        }

        // Once no frame work remains, the callback is unregistered from the Choreographer.
        if (callbacks.isEmpty()) {
          fr.choreographer.removeFrameCallback(fr);
        }
      }
    }
  }

  private static Message obtainMessage(boolean atFront, Runnable r) {
    Message m = Message.obtain(handler, r);
    // what is 1 for postAtFront and 0 otherwise.
    m.what = atFront ? 1 : 0;
    m.obj = null;
    return m;
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
  private static final class FrameRunner implements Choreographer.FrameCallback {

    final Choreographer choreographer = Choreographer.getInstance();
    ArrayList<Object> callbacks = new ArrayList<Object>();
    private ArrayList<Object> pendingCallbacks = new ArrayList<Object>();

    @Override
    public void doFrame(long frameTimeNanos) {
      // Swapping first means runnables added during this frame go into the other list and wait for
      // a later frame.
      ArrayList<Object> temp = callbacks;
      callbacks = pendingCallbacks;
      pendingCallbacks = temp;
      int index = 1;
      for (int size = temp.size(); index < size; index += 2) {
        ((Runnable) temp.get(index)).run();
      }
      temp.clear();
    }
  }


}
