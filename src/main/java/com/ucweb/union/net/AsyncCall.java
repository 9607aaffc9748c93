/*
 * Runs one Request with a Call's timeouts; enqueue must store the callback before queuing, since
 * run reports through it.
 */
package com.ucweb.union.net;

import com.ucweb.union.base.pattern.Singletons;
import com.ucweb.union.net.http.HttpCall;

/**
 * One request of a Call; enqueue hands it to the Dispatcher, which runs it in the background.
 */
public final class AsyncCall {
  private final Call client;
  private final Request request;
  private Callback callback;

  AsyncCall(final Call client, final Request request) {
    this.client = client;
    this.request = request;
  }

  public final void enqueue(final Callback callback) {
    this.callback = callback;
    Singletons.get(Dispatcher.class).enqueue(this);
  }

  final String host() {
    return request.url.getHost();
  }

  /** Sends the request and reports a negative HttpCall code through onFailure. */
  final void run() {
    final HttpCall call = new HttpCall(client, request, null);
    int code = call.sendRequest();
    // readResponse runs only when sendRequest returned 0; any nonzero code from either step goes
    // to onFailure as an HttpException.
    if (code == 0) {
      code = call.readResponse();
    }
    if (code != 0) {
      callback.onFailure(request, new HttpException(code));
      return;
    }
    // An HttpException thrown by onResponse is also passed to onFailure, so one call may see both
    // callbacks.
    try {
      callback.onResponse(call.response);
    } catch (final HttpException e) {
      callback.onFailure(request, e);
    }
  }
}
