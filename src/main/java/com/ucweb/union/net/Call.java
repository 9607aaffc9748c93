/*
 * Each AsyncCall keeps a reference to this Call, not a copy, so its timeout fields are read
 * through that reference.
 */
package com.ucweb.union.net;

/**
 * The HTTP client: holds the timeouts and makes calls that run on the Dispatcher.
 */
public final class Call {
  /** Timeouts in milliseconds, read by HttpCall. */
  public int connectTimeout = 15000;
  public int readTimeout = 15000;

  public final AsyncCall newCall(final Request request) {
    return new AsyncCall(this, request);
  }
}
