package com.ucweb.union.net;

import com.ucweb.union.base.io.Buffer;
import com.ucweb.union.base.io.BufferedSource;
import com.ucweb.union.base.util.IoUtils;
import com.ucweb.union.base.util.Strings;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;

/**
 * An HTTP response body.
 *
 * <p>This class requires <strong>exactly one</strong> body source, one of:
 * <ul>
 *   <li>{@link #create ResponseBody.create}: a response body of a given type
 *       backed by bytes in memory.
 *   <li>{@link #create ResponseBody.create}: a response body of a given type
 *       backed by a stream which will be closed when the response body is
 *       closed.
 * </ul>
 */
public abstract class ResponseBody implements Closeable {
    /** Returns the Content-Type header for this body. */
    public abstract MediaType contentType();

    /** Returns the number of bytes in this body, or -1 if that count is unknown. */
    public abstract long contentLength() throws IOException;

    /** Returns the buffered source for this body. */
    public abstract BufferedSource source() throws IOException;

    /**
     * @return the data as byte array.
     */
    public final byte[] bytes() throws IOException {
        long length = contentLength();
        // This rejects bodies too large for one array before reading anything; an unknown length
        // (-1) passes and the stream is read in full.
        if (length > Integer.MAX_VALUE) {
            throw new IOException("Cannot buffer entire body for content length: " + length);
        }

        BufferedSource source = source();
        byte[] bytes;
        try {
            bytes = source.readByteArray();
        } finally {
            // The source is consumed and closed here, and source() keeps returning that same
            // instance, so the body can be read only once.
            IoUtils.closeQuietly(source);
        }
        // A declared length must match the bytes actually read, e.g. Content-Length 100 with 80
        // bytes received throws.
        if (length != -1 && length != bytes.length) {
            throw new IOException("Content-Length and stream length disagree");
        }
        return bytes;
    }

    /**
     * @return the data as string.
     */
    public final String string() throws IOException {
        byte[] bytes = bytes();
        MediaType contentType = contentType();
        // UTF-8 is used when there is no media type or it names no charset.
        Charset charset = Strings.UTF8;
        if (contentType != null) {
            charset = contentType.charset != null ?
                    Charset.forName(contentType.charset) : charset;
        }
        return new String(bytes, charset.name());
    }

    @Override
    public void close() throws IOException {
        // Closes the same source instance that bytes() reads from.
        source().close();
    }

    /**
     * Returns a new response body that transmits {@code content}. If {@code
     * contentType} is non-null and lacks a charset, this will use UTF-8.
     */
    public static ResponseBody create(final MediaType contentType, final byte[] content) {
        final Buffer buffer = new Buffer();
        if (content == null) {
            throw new IllegalArgumentException("source == null");
        }
        final Buffer body = buffer.write(content, 0, content.length);
        // The length comes from the array itself, so bytes() never sees a mismatch for in-memory
        // bodies.
        return create(contentType, content.length, body);
    }

    /**
     * Returns a new response body that reads {@code source}. If {@code
     * contentType} is non-null and lacks a charset, this will use UTF-8.
     */
    public static ResponseBody create(final MediaType contentType, final long contentLength,
                                      final BufferedSource source) {
        if (source == null) throw new NullPointerException("source == null");
        // The returned body always hands out the same source, so its content can be consumed only
        // once.
        return new ResponseBody() {
            @Override
            public final MediaType contentType() {
                return contentType;
            }

            @Override
            public final long contentLength() {
                return contentLength;
            }

            @Override
            public final BufferedSource source() {
                return source;
            }
        };
    }
}
