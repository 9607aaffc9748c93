/*
 * Request body whose bytes come from draining a Source into the request's sink.
 */
package com.ucweb.union.net;

import com.ucweb.union.base.io.BufferedSink;
import com.ucweb.union.base.io.Source;
import com.ucweb.union.base.util.IoUtils;

import java.io.IOException;

/** A request body that transmits the content of {@code source}. */
public final class SourceRequestBody extends RequestBody {
    final MediaType contentType;
    final Source source;

    /**
     * No length is known here, so contentLength stays -1 and HttpCall streams this body chunked.
     */
    public SourceRequestBody(final MediaType contentType, final Source source) {
        this.contentType = contentType;
        this.source = source;
    }

    @Override
    public final MediaType contentType() {
        return contentType;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        // The source is closed even when writing fails, so this body can be written only once.
        try {
            // Full segments go out during the read; the last partial segment stays buffered until
            // the caller flushes or closes sink.
            sink.writeAll(source);
        } finally {
            // Close errors are swallowed, so an exception from writeAll is the one that
            // propagates.
            IoUtils.closeQuietly(source);
        }
    }
}
