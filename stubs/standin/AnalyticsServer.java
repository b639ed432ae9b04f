// Stand-in for the analytics servers that MelneNorStat talks to: the main server (asked for the
// worker server's address with f=get_worker_server_url) and the worker server (which takes the
// metrics as signed GET requests, some with a gzip-compressed POST body). Both listen on
// 127.0.0.1: the main one on the port the code names (a run maps the main server's host name to
// 127.0.0.1), the worker on a port the system picks. Each request's signature is checked by the
// request builder's rule (MD5 of the other parameters as key=value in key order, then the secret
// key, as lowercase hex); a request that fails it is answered 403. Every request is recorded with
// its decoded parameters and its gunzipped body.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.zip.GZIPInputStream;

public final class AnalyticsServer {

    /** A request as received: which server, the HTTP method, its parameters, the body and whether the signature held. */
    public record Request(String server, String method, Map<String, String> params, String body, boolean signed) {
        public String metric() {
            return params.get("m");
        }
    }

    private final String appKey;
    private final String secretKey;
    private final List<Request> requests = new ArrayList<>();
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final HttpServer main;
    private final HttpServer worker;

    public AnalyticsServer(String appKey, String secretKey, int mainPort) throws IOException, InterruptedException {
        this.appKey = appKey;
        this.secretKey = secretKey;
        main = bind(mainPort);
        worker = bind(0);
        main.createContext("/", exchange -> handle("main", exchange));
        worker.createContext("/", exchange -> handle("worker", exchange));
        main.setExecutor(executor);
        worker.setExecutor(executor);
        main.start();
        worker.start();
    }

    /** Binds 127.0.0.1:port, waiting up to 30 s while another run still holds the port. */
    private static HttpServer bind(int port) throws IOException, InterruptedException {
        for (int attempt = 0; ; attempt++) {
            try {
                return HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            } catch (BindException e) {
                if (attempt >= 60) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    public String workerUrl() {
        return "http://127.0.0.1:" + worker.getAddress().getPort();
    }

    public void stop() {
        main.stop(0);
        worker.stop(0);
        executor.shutdownNow();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The requests to the worker with this metric, in the order they came. */
    public List<Request> metric(String metric) {
        List<Request> found = new ArrayList<>();
        for (Request request : requests()) {
            if (metric.equals(request.metric())) {
                found.add(request);
            }
        }
        return found;
    }

    /** Waits until a recorded request matches, up to timeoutMs; null if none came. */
    public Request await(Predicate<Request> match, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (requests) {
            while (true) {
                for (Request request : requests) {
                    if (match.test(request)) {
                        return request;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    public Request await(String metric, long timeoutMs) throws InterruptedException {
        return await(request -> metric.equals(request.metric()), timeoutMs);
    }

    private void handle(String server, HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = new TreeMap<>(query == null ? Map.<String, String>of() : OverlayServer.parseQuery(query));
        byte[] raw = exchange.getRequestBody().readAllBytes();
        String body = raw.length == 0 ? null : gunzip(raw);
        boolean signed = isSigned(params);

        synchronized (requests) {
            requests.add(new Request(server, exchange.getRequestMethod(), params, body, signed));
            requests.notifyAll();
        }

        int code;
        String answer;
        if (!signed) {
            code = 403;
            answer = "bad signature";
        } else if (server.equals("main")) {
            boolean asksWorker = "get_worker_server_url".equals(params.get("f")) && appKey.equals(params.get("id"));
            code = asksWorker ? 200 : 404;
            answer = asksWorker ? workerUrl() : "unknown function";
        } else {
            code = 200;
            answer = "OK";
        }
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private boolean isSigned(Map<String, String> params) {
        String signature = params.get("s");
        if (signature == null) {
            return false;
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("s")) {
                text.append(param.getKey()).append('=').append(param.getValue());
            }
        }
        text.append(secretKey);
        return signature.equals(md5Hex(text.toString()));
    }

    private static String md5Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String gunzip(byte[] raw) throws IOException {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(raw))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
