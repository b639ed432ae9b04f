/*
 * Stand-in for the game's server behind the overlay (the host in the game's Settings): answers the
 * login at /v2/init, the hidden page at /scripts, overlay pages, static resources (one by one and
 * in batches at /static/batch) and push confirmations, on 127.0.0.1 at a port the run picks. It
 * records every request it gets so tests can read them.
 */
package standin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class OverlayServer implements Closeable {

    /** One request as the server got it. */
    public static final class Request {
        public final String method;
        /** Path and query, as sent. */
        public final String uri;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String uri, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.uri = uri;
            this.headers = headers;
            this.body = body;
        }

        public String path() {
            int q = uri.indexOf('?');
            return q < 0 ? uri : uri.substring(0, q);
        }

        public Map<String, String> query() {
            int q = uri.indexOf('?');
            return q < 0 ? new LinkedHashMap<String, String>() : parseQuery(uri.substring(q + 1));
        }

        /** First value of a header, names compared without case. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                if (e.getKey() != null && e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) {
                    return e.getValue().get(0);
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }
    }

    public static final String SESSION_COOKIE = "session";

    private final HttpServer server;
    private final ExecutorService executor;
    private final List<Request> requests = new CopyOnWriteArrayList<Request>();
    private final Map<String, byte[]> resources = new ConcurrentHashMap<String, byte[]>();
    private final List<String> sessions = new CopyOnWriteArrayList<String>();
    private final SecureRandom random = new SecureRandom();
    private volatile int batchPiece;

    /** Binds 127.0.0.1 at the given port (0: any free port) and starts serving. */
    public OverlayServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "overlay-standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public OverlayServer() throws IOException {
        this(0);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The host to put into the game's Settings. */
    public URI host() {
        return URI.create("http://127.0.0.1:" + port());
    }

    /** Makes a static resource (or a page) available at the path. */
    public void putResource(String path, byte[] content) {
        resources.put(path.startsWith("/") ? path : "/" + path, content);
    }

    /** Later batch answers go out chunked, in pieces of that many bytes (0: in one piece). */
    public void setBatchPiece(int bytes) {
        batchPiece = bytes;
    }

    public List<Request> requests() {
        return new ArrayList<Request>(requests);
    }

    public List<Request> requests(String path) {
        List<Request> result = new ArrayList<Request>();
        for (Request r : requests) {
            if (r.path().equals(path)) {
                result.add(r);
            }
        }
        return result;
    }

    /** Session ids handed out by /v2/init. */
    public List<String> sessions() {
        return Collections.unmodifiableList(sessions);
    }

    @Override
    public void close() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = readAll(exchange.getRequestBody());
            Map<String, List<String>> headers = new LinkedHashMap<String, List<String>>();
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey(), new ArrayList<String>(e.getValue()));
            }
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(), headers, body);
            requests.add(request);

            String path = request.path();
            if (path.equals("/v2/init")) {
                init(exchange, request);
            } else if (path.equals("/static/batch")) {
                batch(exchange, request);
            } else if (path.equals("/scripts")) {
                send(exchange, 200, "text/html", html("scripts", "<script>var hidden = true;</script>"));
            } else if (path.startsWith("/event/open") || path.startsWith("/events/push")) {
                send(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes(StandardCharsets.UTF_8));
            } else if (resources.containsKey(path)) {
                send(exchange, 200, "application/octet-stream", resources.get(path));
            } else if (path.startsWith("/static/") || path.startsWith("/data/")) {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            } else {
                send(exchange, 200, "text/html", html(path, "<p>" + escape(request.uri) + "</p>"));
            }
        } finally {
            exchange.close();
        }
    }

    /** Login: needs the game's key and a signature; hands back the device's fzudid and a session cookie. */
    private void init(HttpExchange exchange, Request request) throws IOException {
        Map<String, String> query = request.query();
        String consumerKey = query.get("consumerKey");
        String sig = query.get("sig");
        if (consumerKey == null || consumerKey.isEmpty() || sig == null || sig.isEmpty() || "null".equals(sig)) {
            send(exchange, 403, "application/json", "{\"error\":\"not signed\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String fzudid = query.get("fzudid");
        if (fzudid == null || fzudid.isEmpty()) {
            String device = query.containsKey("advertId") ? query.get("advertId") : query.get("androidId");
            fzudid = UUID.nameUUIDFromBytes((consumerKey + ":" + device).getBytes(StandardCharsets.UTF_8)).toString();
        }
        String session = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + session + "; Path=/");
        String json = "{\"fzudid\":\"" + fzudid.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}";
        send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
    }

    /** Several resources in one answer: a sample token, then per file its name, its bytes and the token. */
    private void batch(HttpExchange exchange, Request request) throws IOException {
        String sample = String.format("--%016x--", random.nextLong());  // always 20 bytes
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write((sample + "\n").getBytes(StandardCharsets.UTF_8));
        for (String name : request.query().values()) {
            byte[] content = resources.get(name.startsWith("/") ? name : "/" + name);
            if (content == null) {
                continue;
            }
            out.write((name + "\n").getBytes(StandardCharsets.UTF_8));
            out.write(content);
            out.write((sample + "\n").getBytes(StandardCharsets.UTF_8));
        }
        byte[] body = out.toByteArray();
        if (batchPiece <= 0) {
            send(exchange, 200, "application/octet-stream", body);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, 0);
        OutputStream os = exchange.getResponseBody();
        for (int i = 0; i < body.length; i += batchPiece) {
            os.write(body, i, Math.min(batchPiece, body.length - i));
            os.flush();
        }
        os.close();
    }

    private static byte[] html(String title, String body) {
        return ("<html><head><title>" + escape(title) + "</title></head><body>" + body + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        Headers h = exchange.getResponseHeaders();
        h.set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream os = exchange.getResponseBody();
            os.write(body);
            os.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (String part : query.split("&")) {
            if (part.isEmpty()) {
                continue;
            }
            int eq = part.indexOf('=');
            String name = eq < 0 ? part : part.substring(0, eq);
            String value = eq < 0 ? "" : part.substring(eq + 1);
            result.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return result;
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
