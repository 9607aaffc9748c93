/*
 * Holds one HTTP response as final fields copied once from a Builder whose public fields are
 * assigned directly. Both the Response and the Builder are built from outside through their
 * byte-argument constructors. Nothing here validates the builder, so a caller must check the
 * request and code before building.
 */
package com.ucweb.union.net;

import java.util.List;
import java.util.Map;

public final class Response {
    public final Request request;
    public final int code;
    public final String message;
    public final Map<String, List<String>> headers;
    public final ResponseBody body;
    private final Response priorResponse;

    private Response(Builder builder) {
        request = builder.request;
        code = builder.code;
        message = builder.message;
        headers = builder.headers;
        body = builder.body;
        priorResponse = builder.priorResponse;
    }

    /**
     * The byte argument is ignored; this public constructor just runs the private one.
     */
    public Response(Builder builder, byte b) {
        this(builder);
    }

    /**
     * Returns true if the code is in [200..300), which means the request was
     * successfully received, understood, and accepted.
     */
    public final boolean isSuccessful() {
        return code >= 200 && code < 300;
    }

    /**
     * Returns the first value of the header if it exists.
     */
    public final String header(final String name) {
        final List<String> values = headers.get(name);
        // Only the first value is returned. A name absent from the map gives null, and headers
        // itself must be non-null.
        return values != null ? values.get(0) : null;
    }

    @Override
    public final String toString() {
        return "Response{"
                + "code=" + code
                + ", message=" + message
                + ", url=" + request.url.toString()
                + '}';
    }

    public static final class Builder {
        public Request request;
        public int code = -1;
        public String message;
        public Map<String, List<String>> headers;
        public ResponseBody body;
        public Response priorResponse;

        private Builder() {
        }

        public Builder(byte b) {
            this();
        }
    }
}
