/*
 * Runs one HTTP exchange over HttpURLConnection in two calls that must come in order: sendRequest,
 * then readResponse. sendRequest copies the request with default Host, Connection and User-Agent
 * headers into networkRequest. It then calls openConnection, which validates the scheme, applies
 * the client's timeouts and, for HTTPS, a TLS socket factory, and stores the connection field.
 * sendRequest writes the method, headers and body and connects. readResponse reads status, headers
 * and body from that shared connection into a cached Response. Results are reported as int codes:
 * 0 on success, a negative value otherwise.
 */
package com.ucweb.union.net.http;

import android.os.Build;

import com.ucweb.union.base.io.Buffer;
import com.ucweb.union.base.io.BufferedSink;
import com.ucweb.union.base.io.BufferedSource;
import com.ucweb.union.base.io.IoStreams;
import com.ucweb.union.base.util.IoUtils;
import com.ucweb.union.base.util.Strings;
import com.ucweb.union.base.util.VersionUtils;
import com.ucweb.union.net.Call;
import com.ucweb.union.net.HttpException;
import com.ucweb.union.net.MediaType;
import com.ucweb.union.net.Request;
import com.ucweb.union.net.RequestBody;
import com.ucweb.union.net.Response;
import com.ucweb.union.net.ResponseBody;
import com.ucweb.union.net.util.WebUserAgent;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public final class HttpCall {
    private static final String TAG = HttpCall.class.getSimpleName();

    /**
     * Shared body for responses without content: null type, length 0, and a fresh empty Buffer for
     * each source() call, so each reader gets its own exhausted source.
     */
    private static final ResponseBody EMPTY_BODY = new ResponseBody() {
        @Override
        public final MediaType contentType() {
            return null;
        }

        @Override
        public final long contentLength() {
            return 0;
        }

        @Override
        public final BufferedSource source() {
            return new Buffer();
        }
    };

    public final Call client;
    public final Request request;
    /**
     * Built by sendRequest with the default headers added; openConnection and readResponse read
     * it, and it stays null until sendRequest succeeds.
     */
    private Request networkRequest;
    /**
     * Passed into the built Response as its priorResponse.
     */
    private final Response cacheResponse;
    public Response response;
    public HttpURLConnection connection;

    public HttpCall(Call client, Request request, Response cacheResponse) {
        this.client = client;
        this.request = request;
        this.cacheResponse = cacheResponse;
    }

    /**
     * Returns 0 on success. On failure it returns -4 for a null request or a body error, -9 if no
     * request was built, and any openConnection code. It also returns -322 for a rejected method,
     * -118 on connect timeout, -137 for an unknown host and -104 for other connect errors.
     */
    public final int sendRequest() {
        if (request == null) {
            return -4;
        }
        try {
            if (false) {
                throw (IOException) null;
            }
            final Request.Builder builder = request.newBuilder();
            final URL url = request.url;
            final String protocol = url.getProtocol();

            // ensure the host, port is set
            if (request.header("Host") == null) {
                // Example: host h with port 8080 over http gives "h:8080", while port -1 or 80
                // gives "h". For a scheme other than http or https the default is -1, so any
                // explicit port is appended.
                final int defaultPort = Strings.equalsIgnoreCaseNotBlank(protocol, "http")
                        ? 80
                        : (Strings.equalsIgnoreCaseNotBlank(protocol, "https") ? 443 : -1);
                final int port = url.getPort();
                final String host = port == -1 || port == defaultPort
                        ? url.getHost()
                        : url.getHost() + ":" + port;
                builder.addHeader("Host", host);
            }

            // set "Connection" header
            if (request.header("Connection") == null) {
                // On releases before Froyo keep-alive is turned off through a system property,
                // which applies to every HttpURLConnection in the process, not just this one.
                if (VersionUtils.isSdkVersionAtLeast(Build.VERSION_CODES.FROYO)) {
                    builder.addHeader("Connection", "Keep-Alive");
                } else {
                    System.setProperty("http.keepAlive", "false");
                }
            }

            // set "User-Agent" header
            if (request.header("User-Agent") == null) {
                builder.addHeader("User-Agent", WebUserAgent.getUserAgent());
            }

            networkRequest = builder.build();
        } catch (IOException e) {
            new StringBuilder().append("sendRequest error: ").append(e.getMessage());
            return -4;
        }
        if (networkRequest == null) {
            return -9;
        }
        int code;

        // open connection
        code = openConnection();
        if (code != 0) {
            return code;
        }

        // Non-null here because openConnection stores the connection whenever it returns 0.
        final HttpURLConnection conn = connection;

        // set request method
        try {
            conn.setRequestMethod(networkRequest.method);
        } catch (ProtocolException e) {
            return -322;
        }

        // set request headers
        for (final Map.Entry<String, List<String>> entry : networkRequest.headers.entrySet()) {
            for (final String value : entry.getValue()) {
                conn.setRequestProperty(entry.getKey(), value);
            }
        }

        // set request body
        final RequestBody body = networkRequest.body;
        if (body != null) {
            conn.setDoOutput(true);
            // The body's contentType() must be non-null, or this line throws NullPointerException.
            conn.setRequestProperty("Content-Type", body.contentType().toString());
            try {
                final long size = body.contentLength();
                // A positive length uses fixed-length streaming. A length of 0 or -1 (unknown)
                // falls to chunked mode with 8192-byte chunks; for example a body reporting -1 is
                // sent chunked.
                if (size > 0) {
                    conn.setRequestProperty("Content-Length",
                            String.valueOf(size));
                    // The streaming mode must be chosen before getOutputStream is called below,
                    // since HttpURLConnection rejects it once the output stream is open.
                    conn.setFixedLengthStreamingMode((int) size);
                } else {
                    conn.setChunkedStreamingMode(8192);
                }
            } catch (IOException e) {
                return -4;
            }

            // write to body
            try {
                // Only a failure from getOutputStream or writeTo maps to -4 here.
                final BufferedSink sink = IoStreams.bufferSink(
                        IoStreams.sink(conn.getOutputStream()));
                body.writeTo(sink);
                IoUtils.closeQuietly(sink);
            } catch (IOException e) {
                return -4;
            }
        }

        // request
        try {
            // When a body was written, getOutputStream has already connected and this call does
            // nothing more; without a body it opens the connection.
            conn.connect();
        } catch (SocketTimeoutException e) {
            return -118;
        } catch (UnknownHostException e) {
            // no network
            return -137;
        } catch (IOException e) {
            return -104;
        }
        return 0;
    }

    /**
     * Returns 0 with connection set, or -4 without a network request, -302 for a scheme other than
     * http or https, and -102 if the URL cannot be opened. It returns -113 or -134 when the TLS
     * context cannot be created or initialised.
     */
    private int openConnection() {
        if (networkRequest == null) {
            return -4;
        }
        final URL url = networkRequest.url;
        final String protocol = url.getProtocol();

        // check URL legal
        boolean urlLegal = Strings.equalsIgnoreCaseNotBlank(protocol, "http")
                || Strings.equalsIgnoreCaseNotBlank(protocol, "https");
        if (!urlLegal) {
            return -302;
        }

        // java's http connection
        final HttpURLConnection conn;

        try {
            conn = (HttpURLConnection) url.openConnection();
        } catch (IOException e) {
            return -102;
        }
        // Timeouts come from the client in milliseconds, as HttpURLConnection expects.
        conn.setConnectTimeout(client.connectTimeout);
        conn.setReadTimeout(client.readTimeout);
        conn.setDoInput(true);

        // Redirects are not followed, so a 3xx status reaches readResponse as it is.
        conn.setInstanceFollowRedirects(false);

        // check https protocol
        if (!networkRequest.url.getProtocol().equalsIgnoreCase("https")) {
            // if not https protocol, connection is ok.
            connection = conn;
            return 0;
        }
        // is https protocol, check its state
        else if (!(conn instanceof HttpsURLConnection)) {
            // not connection instance, connection is ok.
            connection = conn;
            return 0;
        }

        // special dealing for https
        try {
            final HttpsURLConnection sdkHttpsConn = (HttpsURLConnection) conn;
            SSLContext sc;
            try {
                // use the platform's default trust managers
                sc = SSLContext.getInstance("TLS");
                // Null arguments make SSLContext use the default key managers and secure random as
                // well.
                sc.init(null, null, null);
            } catch (NoSuchAlgorithmException e) {
                throw new HttpException(-113, e);
            } catch (KeyManagementException e) {
                throw new HttpException(-134, e);
            }
            // set SSLSocketFactory to connection
            sdkHttpsConn.setSSLSocketFactory(sc.getSocketFactory());
        } catch (final HttpException exception) {
            // TLS setup failures are wrapped in HttpException above and turned back into their int
            // code here.
            return exception.code;
        }

        // processed, connection is ok.
        connection = conn;
        return 0;
    }

    /**
     * Needs a prior sendRequest that returned 0, since it reads the connection field. Returns 0
     * with response set. It returns -7 on read timeout, -324 if the body stream cannot be opened,
     * and -320 for other read failures or a non-empty body without Content-Type.
     */
    public final int readResponse() {
        if (response != null) {
            // already read
            return 0;
        }

        // read response from connection
        final HttpURLConnection conn = connection;

        int code;
        String message;
        try {
            code = conn.getResponseCode();
            message = conn.getResponseMessage();
        } catch (SocketTimeoutException e) {
            return -7;
        } catch (IOException e) {
            return -320;
        }

        final Response.Builder builder = new Response.Builder((byte) 0);
        builder.request = networkRequest;
        builder.code = code;
        builder.priorResponse = cacheResponse;
        builder.message = message;
        builder.headers = conn.getHeaderFields();

        InputStream is = null;
        ResponseBody responseBody;
        try {
            // Only 2xx reads the input stream and only 400 and above the error stream. 1xx and
            // 3xx, or a null error stream, leave is null and get EMPTY_BODY.
            if (200 <= code && code < 300) {
                is = conn.getInputStream();
            } else if (code >= 400) {
                is = conn.getErrorStream();
            }
        } catch (IOException e) {
            return -324;
        }
        if (is != null) {
            try {
                final BufferedSource bufferedSource = IoStreams.bufferSource(IoStreams.source(is));
                // no body, use empty body for it
                if (bufferedSource.exhausted()) {
                    // An empty stream skips the Content-Type check that a non-empty body needs.
                    responseBody = EMPTY_BODY;
                }
                // has body, init response body
                else {
                    final String contentType = conn.getHeaderField("Content-Type");
                    // no content type declared, connection is error
                    if (Strings.isBlank(contentType)) {
                        // 1.lack content-type.
                        return -320;
                    }
                    final MediaType type = MediaType.parse(contentType);
                    final String strLength = conn.getHeaderField("Content-Length");
                    if (Strings.isBlank(strLength)) {
                        // Without Content-Length the whole body is read into memory now, and its
                        // length comes from the array.
                        responseBody = ResponseBody.create(type, bufferedSource.readByteArray());
                    } else {
                        final long size = Long.valueOf(strLength);
                        // With Content-Length the stream stays open and unread.
                        // ResponseBody.bytes() later compares the declared size against the bytes
                        // actually read.
                        responseBody = ResponseBody.create(type, size, bufferedSource);
                    }
                }
            } catch (SocketTimeoutException e) {
                return -7;
            } catch (IOException e) {
                // 各种异常：InterruptedIOException,
                //            CharConversionException,
                //            UTFDataFormatException,
                //            ObjectStreamException,
                //            FileNotFoundException,
                //            NotSerializableException ...
                return -320;
            }
        }
        // no body, use empty body for it
        else {
            responseBody = EMPTY_BODY;
        }
        builder.body = responseBody;

        // build response
        if (builder.request == null) {
            throw new IllegalArgumentException("request == null");
        }
        // getResponseCode returns -1 when no valid status line is found, which ends up here as an
        // IllegalArgumentException instead of a return code.
        if (builder.code < 0) {
            throw new IllegalArgumentException("code < 0: " + builder.code);
        }
        // Cached so a later call returns 0 at once without touching the connection again.
        response = new Response(builder, (byte) 0);
        return 0;
    }
}
