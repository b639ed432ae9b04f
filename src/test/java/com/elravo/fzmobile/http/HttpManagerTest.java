/*
 * Drives the HttpManager singleton against a local OverlayServer and checks three things: the
 * results of its blocking calls, the callbacks of its asynchronous ones, and the release of
 * connections, callbacks and pool threads. setUp starts a fresh server for each test and gives the
 * shared instance a new BasicCookieStore, so cookies never carry from one test to the next.
 * tearDown closes the server. Results are read from HttpResult's statusCode, resultCode and body.
 * What the server actually received is read back through server.requests(path), one recorded
 * Request per call.
 */
package com.elravo.fzmobile.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.http.impl.client.BasicCookieStore;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import standin.OverlayServer;

public class HttpManagerTest {

    private OverlayServer server;
    /**
     * Root URL of this test's server; every request path is appended to it.
     */
    private String base;

    @Before
    public void setUp() throws Exception {
        server = new OverlayServer();
        base = server.host().toString();
        // HttpManager is process-wide, so its cookie store is swapped before each test rather than
        // left holding cookies set by an earlier one.
        HttpManager.getInstance().setCookieStore(new BasicCookieStore());
    }

    @After
    public void tearDown() {
        server.close();
    }

    /**
     * One-header RequestHeaders, the form every call with headers in these tests takes.
     */
    private static RequestHeaders headers(String name, String value) {
        RequestHeaders headers = new RequestHeaders();
        headers.addHeader(new Header(name, value));
        return headers;
    }

    @Test
    public void syncCallsReturnBodyStatusAndResultCode() throws Exception {
        HttpManager http = HttpManager.getInstance();

        // Pair a holds a space and pair b a null value. The body check below shows how each
        // reaches the query: the space as + and the null as the text null, with the ampersand
        // echoed as &amp;. The server still decodes a back to "1 2".
        HttpResult get = http.getWithHeaders(base + "/games",
                Arrays.asList(new NameValuePair("a", "1 2"), new NameValuePair("b", null)), headers("X-Game", "g1"));
        assertEquals(200, get.statusCode);
        assertEquals(ResultCode.OK, get.resultCode);
        assertTrue(get.body, get.body.contains("/games?a=1+2&amp;b=null"));
        OverlayServer.Request seen = server.requests("/games").get(0);
        assertEquals("g1", seen.header("X-Game"));
        assertEquals("1 2", seen.query().get("a"));

        HttpResult post = http.postWithHeaders(base + "/events/push/", "id=7".getBytes("UTF-8"), headers("X-Push", "p"));
        assertEquals(ResultCode.OK, post.resultCode);
        assertEquals("{\"status\":\"ok\"}", post.body);
        seen = server.requests("/events/push/").get(0);
        assertEquals("POST", seen.method);
        assertEquals("id=7", seen.bodyText());
        assertEquals("p", seen.header("X-Push"));

        // A 404 is a completed exchange: statusCode keeps 404 while resultCode becomes HTTP_ERROR,
        // and getStatusOnly classifies the same answer the same way.
        HttpResult missing = http.get(base + "/static/none.png");
        assertEquals(404, missing.statusCode);
        assertEquals(ResultCode.HTTP_ERROR, missing.resultCode);
        assertEquals(ResultCode.HTTP_ERROR, http.getStatusOnly(base + "/static/none.png").resultCode);
        assertEquals(ResultCode.OK, http.postEmpty(base + "/scripts").resultCode);
    }

    /**
     * Captures the single callback a request makes. The latch counts down once on either path,
     * success tells which path ran, and thread keeps the thread that ran it so the last test can
     * wait for that thread to end. The fields are volatile because the callback runs on a pool
     * thread, not the test's.
     */
    static final class Recorder implements ResponseHandler {
        final CountDownLatch done = new CountDownLatch(1);
        volatile HttpResult result;
        volatile boolean success;
        volatile Thread thread;

        @Override
        public void onSuccess(HttpResult result) {
            this.result = result;
            success = true;
            thread = Thread.currentThread();
            done.countDown();
        }

        @Override
        public void onFailure(HttpResult result) {
            this.result = result;
            thread = Thread.currentThread();
            done.countDown();
        }

        /**
         * Fails the test when no callback arrives within ten seconds; returning this lets a call
         * chain straight to result.
         */
        Recorder await() throws InterruptedException {
            assertTrue("no callback", done.await(10, TimeUnit.SECONDS));
            return this;
        }
    }

    @Test
    public void asyncCallsReachTheirCallback() throws Exception {
        HttpManager http = HttpManager.getInstance();
        int closedPort;
        // Binds a free port and closes it at once, leaving a port where nothing listens, so a
        // request sent there is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }

        Recorder get = new Recorder();
        // All four requests are started before any wait, so they run side by side and each
        // Recorder is awaited afterwards.
        http.getAsyncWithHeaders(base + "/news", get, Arrays.asList(new NameValuePair("n", "3")), headers("X-A", "b"));
        Recorder post = new Recorder();
        http.postAsync(base + "/event/open/", post, "k=v".getBytes("UTF-8"), headers("X-B", "c"));
        Recorder status = new Recorder();
        http.getStatusOnlyAsyncWithParams(base + "/static/none.js", status, Arrays.asList(new NameValuePair("v", "1")));
        Recorder refused = new Recorder();
        http.getAsync("http://127.0.0.1:" + closedPort + "/news", refused);

        get.await();
        assertTrue(get.success);
        assertEquals(ResultCode.OK, get.result.resultCode);
        assertTrue(get.result.body.contains("/news?n=3"));
        assertEquals("b", server.requests("/news").get(0).header("X-A"));

        post.await();
        assertEquals(ResultCode.OK, post.result.resultCode);
        assertEquals("k=v", server.requests("/event/open/").get(0).bodyText());

        // A status-only request that gets a 404 still ends in onSuccess; only resultCode marks it
        // as HTTP_ERROR.
        status.await();
        assertTrue(status.success);
        assertEquals(404, status.result.statusCode);
        assertEquals(ResultCode.HTTP_ERROR, status.result.resultCode);

        // The refused connection goes to onFailure with NETWORK_ERROR and statusCode 0, since no
        // response was ever read.
        refused.await();
        assertTrue(!refused.success);
        assertEquals(ResultCode.NETWORK_ERROR, refused.result.resultCode);
        assertEquals(0, refused.result.statusCode);
    }

    /**
     * Status-only answers whose callback leaves the body unread give their connection back; an exception
     * of the caller's onSuccess is not reported as a failure too; shutdown2 ends the pool's threads.
     */
    @Test
    public void asyncConnectionsCallbacksAndPoolAreReleased() throws Exception {
        HttpManager http = HttpManager.getInstance();
        Recorder[] unread = new Recorder[3];
        // Each Recorder only stores its result and never reads the body.
        for (int i = 0; i < unread.length; i++) {
            unread[i] = new Recorder();
            http.getStatusOnlyAsync(base + "/news", unread[i]);
        }
        for (Recorder recorder : unread) {
            assertEquals(ResultCode.OK, recorder.await().result.resultCode);
        }

        final List<String> heard = new ArrayList<String>();
        ResponseHandler throwing = new ResponseHandler() {
            @Override
            public void onSuccess(HttpResult result) {
                heard.add("success " + result.resultCode);
                throw new IllegalStateException("the caller's own fault");
            }

            @Override
            public void onFailure(HttpResult result) {
                heard.add("failure " + result.resultCode);
            }
        };
        try {
            // performGet is given null params and headers. The handler runs before performGet
            // returns, so onSuccess's exception comes out of this call and lands in the catch.
            http.performGet(base + "/news", throwing, null, null);
            fail("onSuccess's exception was swallowed");
        } catch (IllegalStateException expected) {
        }
        // Only the success entry is present, so onFailure was not called after onSuccess threw.
        assertEquals(Arrays.asList("success OK"), heard);

        // unread[0].thread is the pool thread that ran that callback; after shutdown2 it has five
        // seconds to finish.
        HttpManager.shutdown2();
        unread[0].thread.join(5000);
        assertFalse(unread[0].thread.isAlive());
    }
}
