/*
 * Checks that D2DAsyncTask reports each outcome of a request to its D2DResponseListener. A JDK
 * HttpServer on a free loopback port echoes the method, path and body, answering 201 for /created
 * and 200 for any other path. run starts a task, waits for its background work, then runs the main
 * looper's queued work, and returns what the listener heard. The assertions show that only the 200
 * answers reach onSuccess, while the 201 answer reaches onFailure with its status code. A POST
 * with no body and a refused connection both fail with -1.
 */
package com.melnenor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class D2DAsyncTaskTest {

    /** What the listener heard: "ok <body>" or "fail <code> <body>". */
    private static String run(D2DRequest request) throws Exception {
        StringBuilder heard = new StringBuilder();
        D2DAsyncTask task = new D2DAsyncTask(new D2DResponseListener() {
            public void onSuccess(D2DResponse response) {
                heard.append("ok ").append(response.getResponse());
            }

            public void onFailure(int responseCode, String response) {
                heard.append("fail ").append(responseCode).append(' ').append(response);
            }
        });
        task.execute(request);
        task.get(10, TimeUnit.SECONDS);
        // task.get only waits for the background work. Robolectric's main looper is paused, so it
        // must be idled for anything the task posted to the main thread, such as its listener
        // calls, to run before heard is read; otherwise heard could still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return heard.toString();
    }

    @Test
    public void getAndPostTellTheListenerSuccessOrFailure() throws Exception {
        // Port 0 lets the system choose a free port, which is read back from getAddress once the
        // server is started.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            String answer = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(body, StandardCharsets.UTF_8);
            // Any answer except 200 comes back through onFailure, as the /created assertion shows,
            // so 201 is the case that exercises a non-error status treated as failure.
            int code = exchange.getRequestURI().getPath().equals("/created") ? 201 : 200;
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // A GET carries no body, so the echoed answer ends with the space after the path.
            assertEquals("ok GET /page ", run(D2DRequest.createGet(base + "/page")));
            assertEquals("ok POST /form a=1&b=2", run(D2DRequest.createPost(base + "/form", "a=1&b=2".getBytes())));
            assertEquals("fail 201 POST /created x", run(D2DRequest.createPost(base + "/created", "x".getBytes())));
            // a POST without a body fails like any other error
            assertTrue(run(D2DRequest.createPost(base + "/form", null)).startsWith("fail -1"));
        } finally {
            server.stop(0);
        }

        int closed;
        // Binding port 0 and then closing the socket leaves a port with nothing listening, so the
        // connection is refused; the assertion relies on the exception text containing "refused".
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String refused = run(D2DRequest.createGet("http://127.0.0.1:" + closed + "/"));
        assertTrue(refused, refused.startsWith("fail -1 ") && refused.contains("refused"));
    }
}
