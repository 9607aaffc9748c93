/*
 * Runs Call against the shared StubServer, which answers every http and https URL by path and
 * records each request it gets. Each test blocks on a capacity-one queue or a latch, for at most
 * 20 seconds, until a callback reports. setUp must run before each test so that a Context is set
 * and no server state is left over from earlier tests.
 */
package com.ucweb.union.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ucweb.union.base.component.ContextHolder;
import com.ucweb.union.base.io.Buffer;
import com.ucweb.union.stub.StubServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CallTest {

    private StubServer server;

    /** Waits for the one outcome of a call: a Response or an HttpException. */
    private static Object enqueue(final Request request) throws InterruptedException {
        final BlockingQueue<Object> result = new ArrayBlockingQueue<>(1);
        new Call().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Request r, final HttpException e) {
                result.add(e);
            }

            @Override
            public void onResponse(final Response response) {
                // The body is read before the response is handed over, so it has been consumed by
                // the time the test goes on. A read failure is ignored because only the outcome is
                // returned.
                try {
                    response.body.string();
                } catch (final Exception ignored) {
                }
                result.add(response);
            }
        });
        // If no callback comes within 20 seconds, poll gives null and the assert fails with "no
        // outcome".
        final Object outcome = result.poll(20, TimeUnit.SECONDS);
        assertTrue("no outcome", outcome != null);
        return outcome;
    }

    @Before
    public void setUp() throws Exception {
        ContextHolder.context = RuntimeEnvironment.getApplication();
        // start builds the server and the URL routing only once per JVM, so every test shares one
        // instance and must reset it.
        server = StubServer.start();
        server.reset();
    }

    @Test
    public void getReadsJsonBody() throws Exception {
        // The stub answers MediationService for p1 with ret_code 1 and an sdk_params that holds
        // this array as advertisers. The https host is made up, since routing goes by path only.
        server.mediation.put("p1", new JSONArray().put(new JSONObject().put("advertiser", "union")));
        final BlockingQueue<String> body = new ArrayBlockingQueue<>(1);
        new Call().newCall(Request.builder()
                .url("https://api.adnetwork.example/index.php?service=MediationService&pub=p1").build())
                .enqueue(new Callback() {
                    @Override
                    public void onFailure(final Request request, final HttpException e) {
                        body.add("failure " + e.code);
                    }

                    @Override
                    public void onResponse(final Response response) {
                        try {
                            body.add(response.code + " " + response.body.string());
                        } catch (final Exception e) {
                            body.add(e.toString());
                        }
                    }
                });
        final String text = body.poll(20, TimeUnit.SECONDS);
        assertTrue(text, text.startsWith("200 "));
        // The text is "code body", so everything after the four characters of "200 " is exactly
        // the JSON.
        final JSONObject json = new JSONObject(text.substring(4));
        assertEquals("union", json.getJSONObject("sdk_params").getJSONArray("advertisers")
                .getJSONObject(0).getString("advertiser"));
    }

    @Test
    public void postsBodiesByteForByte() throws Exception {
        final byte[] big = new byte[20000];
        for (int i = 0; i < big.length; i++) {
            // i * 31 wraps into a byte: for example, i = 9 gives 279, stored as 23. Because 31 is
            // odd, each run of 256 bytes holds every byte value.
            big[i] = (byte) (i * 31);
        }
        final Buffer buffer = new Buffer().write(big, 0, big.length);
        // The stub has no handler for these paths and answers 404, but it records the body first,
        // so only what arrived is compared.
        enqueue(Request.builder().url("http://log.example/buffer")
                .method("POST", RequestBody.create(MediaType.parse("application/octet-stream"), buffer))
                .build());
        final byte[] small = "{\"k\":1}".getBytes("UTF-8");
        enqueue(Request.builder().url("http://log.example/bytes")
                .method("POST", new ByteArrayRequestBody(MediaType.parse("application/json"), small.length, small))
                .build());
        assertArrayEquals(big, server.received("/buffer").get(0).body);
        assertArrayEquals(small, server.received("/bytes").get(0).body);
    }

    @Test
    public void serverErrorAndUnknownHost() throws Exception {
        server.failures.put("/broken", 500);
        // A 500 still arrives through onResponse, not onFailure.
        final Response response = (Response) enqueue(Request.builder().url("http://log.example/broken").build());
        assertEquals(500, response.code);
        assertFalse(response.isSuccessful());

        // The stub's routing sends .invalid hosts to an unresolved proxy, so the connect fails as
        // an unknown host, which Call reports through onFailure with code -137.
        final HttpException e = (HttpException) enqueue(Request.builder().url("http://nowhere.invalid/x").build());
        assertEquals(-137, e.code);
    }

    @Test
    public void aCallbackStillRunningHoldsBackNoOtherCall() throws Exception {
        // The first callback blocks for up to 5 seconds until the second call has completed, then
        // reports whether it did. If callbacks ran one at a time, the second call could not
        // complete meanwhile and first would get false.
        final CountDownLatch firstRunning = new CountDownLatch(1);
        final CountDownLatch secondDone = new CountDownLatch(1);
        final BlockingQueue<Boolean> first = new ArrayBlockingQueue<>(1);
        new Call().newCall(Request.builder().url("http://log.example/first").build()).enqueue(new Callback() {
            @Override
            public void onFailure(final Request r, final HttpException e) {
                first.add(false);
            }

            @Override
            public void onResponse(final Response response) {
                firstRunning.countDown();
                try {
                    first.add(secondDone.await(5, TimeUnit.SECONDS));
                } catch (final InterruptedException e) {
                    first.add(false);
                }
            }
        });
        assertTrue(firstRunning.await(20, TimeUnit.SECONDS));
        enqueue(Request.builder().url("http://log.example/second").build());
        secondDone.countDown();
        assertTrue(first.poll(20, TimeUnit.SECONDS));
    }

    @Test
    public void newBuilderLeavesTheRequestsHeaders() {
        final Request request = Request.builder().url("http://log.example/h").addHeader("X-A", "1").build();
        // The new builder is discarded without being built; the original must still hold one X-A
        // value and no X-B.
        request.newBuilder().addHeader("X-A", "2").addHeader("X-B", "3");
        assertEquals(1, request.headers.get("X-A").size());
        assertNull(request.header("X-B"));
    }
}
