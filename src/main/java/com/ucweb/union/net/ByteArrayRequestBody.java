/*
 * Request body backed by the caller's array, which it keeps by reference: writeTo sends the array
 * in one write and consumes nothing, so every call sends the same bytes.
 */
package com.ucweb.union.net;

import com.ucweb.union.base.io.BufferedSink;

import java.io.IOException;

/**
 * A request body that transmits {@code content}.
 */
public final class ByteArrayRequestBody extends RequestBody {
    final MediaType contentType;
    final int byteCount;
    final byte[] content;
    final int offset;

    /**
     * byteCount is reported as contentLength, so it must equal what writeTo sends or the
     * fixed-length stream will not match.
     */
    public ByteArrayRequestBody(MediaType contentType, int byteCount, byte[] content) {
        this.contentType = contentType;
        this.byteCount = byteCount;
        this.content = content;
        // Offset is always zero, so writeTo sends the first byteCount bytes of content.
        this.offset = 0;
    }

    @Override
    public final MediaType contentType() {
        return contentType;
    }

    @Override
    public final long contentLength() {
        return byteCount;
    }

    @Override
    public final void writeTo(BufferedSink sink) throws IOException {
        // One write of byteCount bytes; if content is changed before this runs, the changed bytes
        // are what get sent.
        sink.write(content, offset, byteCount);
    }
}
