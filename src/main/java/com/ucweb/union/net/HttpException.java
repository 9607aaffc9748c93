/*
 * Unchecked HTTP error carrying an int code; each public constructor sets message or cause, never
 * both, leaving the other null.
 */
package com.ucweb.union.net;

public final class HttpException extends RuntimeException {
  public final int code;

  public HttpException(final int code) {
    this(code, null, null);
  }

  public HttpException(final int code, final String message) {
    this(code, message, null);
  }

  public HttpException(final int code, final Throwable throwable) {
    this(code, null, throwable);
  }

  private HttpException(final int code, final String message, final Throwable throwable) {
    super(message, throwable);
    this.code = code;
  }
}
