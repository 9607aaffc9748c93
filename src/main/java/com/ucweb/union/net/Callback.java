/*
 * Receives either a failed request with its error, or a response.
 */
package com.ucweb.union.net;

public interface Callback {
  void onFailure(Request request, HttpException e);

  void onResponse(Response response) throws HttpException;
}
