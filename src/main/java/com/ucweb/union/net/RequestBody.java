package com.ucweb.union.net;

import com.ucweb.union.base.io.Buffer;
import com.ucweb.union.base.io.BufferedSink;

import java.io.IOException;

/**
 * An HTTP request body.
 */
public abstract class RequestBody {
    /** Returns the Content-Type header for this body. */
    public abstract MediaType contentType();

    /**
     * Returns the number of bytes that will be written by {@link #writeTo(BufferedSink)},
     * or -1 if that count is unknown.
     */
    public long contentLength() throws IOException {
        // Subclasses that know their size override this; HttpCall treats -1, like 0, as a signal
        // to send the body chunked.
        return -1;
    }

    /** Writes the content of this request to {@code sink}. */
    public abstract void writeTo(BufferedSink sink) throws IOException;

    /** Returns a new request body that transmits the content of {@code buffer}. */
    public static RequestBody create(final MediaType contentType, final Buffer buffer) {
        return new SourceRequestBody(contentType, buffer);
    }
}
