/*
 * Describes an HTTP request with URL, method, multi-valued headers, optional body and tag, built
 * only through Builder. Builder validates the URL and each header, and checks whether the method
 * may or must carry a body. newBuilder copies each header list, so editing the copy leaves this
 * request's lists unchanged.
 */
package com.ucweb.union.net;

import com.ucweb.union.base.util.Strings;
import com.ucweb.union.net.http.HttpMethod;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Request {
  public final URL url;
  public final String method;
  public final Map<String, List<String>> headers;
  public final RequestBody body;
  /**
   * Never null: with no tag set the request tags itself, which toString then prints as null.
   */
  final Object tag;

  private Request(final Builder builder) {
    url = builder.url;
    method = builder.method;
    headers = builder.headers;
    body = builder.body;
    tag = builder.tag != null ? builder.tag : this;
  }

  public final URI toUri() {
    try {
      // A URL that is not a valid URI, such as one containing a space, yields null.
      return url.toURI();
    } catch (final URISyntaxException e) {
      return null;
    }
  }

  /**
   * Returns the first header with the specified {@code name}, or {@code null} if there is no such header.
   */
  public final String header(final String name) {
    // Names are matched exactly, case included, because headers is a plain HashMap.
    final List<String> values = headers.get(name);
    return values != null ? values.get(0) : null;
  }

  @Override
  public final String toString() {
    return new StringBuilder()
        .append("Request{").append("method=").append(method)
        .append(", url=").append(url)
        .append(", tag=").append(tag != this ? tag : null)
        .append('}')
        .toString();
  }

  public final Builder newBuilder() {
    return new Builder(this);
  }

  public static Builder builder() {
    return new Builder();
  }

  public static final class Builder {
    URL url;
    // ex: `GET`
    String method = "GET";
    Map<String, List<String>> headers = new HashMap<>();
    RequestBody body;
    Object tag;

    private Builder() {
    }

    private Builder(final Request request) {
      url = request.url;
      method = request.method;
      headers = new HashMap<>();
      for (final Map.Entry<String, List<String>> entry : request.headers.entrySet()) {
        headers.put(entry.getKey(), new ArrayList<>(entry.getValue()));
      }
      body = request.body;
      // The tag is copied as stored, so a request that tagged itself becomes the tag of the new
      // one, and the new request's toString prints the source request.
      tag = request.tag;
    }

    public final Builder url(final String url) {
      // Blank input and any string java.net.URL rejects, such as one with a missing or unknown
      // scheme, both throw with the same message.
      if (Strings.isBlank(url)) throw new IllegalArgumentException("url == null");

      URL parsed = null;
      try {
        parsed = new URL(url);
      } catch (final MalformedURLException ignored) {
      }

      if (parsed == null) throw new IllegalArgumentException("url == null");
      this.url = parsed;
      return this;
    }

    public final Builder addHeader(final String name, final String value) {
      if (Strings.isBlank(name)) throw new IllegalArgumentException("name == null");
      if (Strings.isBlank(value)) throw new IllegalArgumentException("value == null");

      // Repeated calls with one name append values in order; header() returns the first.
      if (!headers.containsKey(name)) headers.put(name, new ArrayList<>(2));
      headers.get(name).add(value);
      return this;
    }

    public final Builder removeHeader(final String name) {
      if (Strings.isBlank(name)) throw new IllegalArgumentException("name == null");

      headers.remove(name);
      return this;
    }

    public final Builder method(final String method, RequestBody body) {
      if (method.length() == 0) {
        throw new IllegalArgumentException("method == null || method.length() == 0");
      }
      if (body != null && !HttpMethod.allowsRequestBody(method)) {
        throw new IllegalArgumentException("method " + method + " must not have a request body.");
      }
      if (body == null && HttpMethod.requiresRequestBody(method)) {
        throw new IllegalArgumentException("method " + method + " must have a request body.");
      }

      // The method is stored as given, with no case change, so the HttpMethod checks above saw the
      // caller's spelling.
      this.method = method;
      this.body = body;
      return this;
    }

    public final Request build() {
      // url() is the only required call; method defaults to GET with no body.
      if (url == null) throw new IllegalArgumentException("url == null");
      return new Request(this);
    }
  }
}
