// Stand-in for the push service's HTTPS callback (the host of Constants.GCM_CLICK_CALLBACK_URI),
// which hears which pushes were opened. Listens on 127.0.0.1 over TLS with a self-signed key made
// at run time by the JDK's keytool; a run points the host name at this machine (hosts file) and
// trusts the key (javax.net.ssl.trustStore). Records each request and counts the "_PK" values.
package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PushEventServer {

    /** Requests as "METHOD path?query". */
    public final List<String> requests = new CopyOnWriteArrayList<>();
    /** Every "_PK" value heard, in order. */
    public final List<String> opened = new CopyOnWriteArrayList<>();

    private final HttpsServer server;

    /**
     * Makes (once) a PKCS12 key store in dir for host and serves it on 127.0.0.1:port. The same
     * file is the trust store a client needs.
     */
    public PushEventServer(File keyStore, String password, String host, int port)
            throws IOException, GeneralSecurityException, InterruptedException {
        if (!keyStore.exists()) {
            String keytool = System.getProperty("java.home") + "/bin/keytool";
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "standin", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host, "-ext", "SAN=dns:" + host,
                    "-storetype", "PKCS12", "-keystore", keyStore.getPath(), "-storepass", password)
                    .redirectErrorStream(true).start();
            p.getInputStream().readAllBytes();
            if (p.waitFor() != 0) {
                throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
            int count = 0;
            if (query != null) {
                for (String pair : query.split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2 && "_PK".equals(URLDecoder.decode(kv[0], StandardCharsets.UTF_8))) {
                        opened.add(URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                        count++;
                    }
                }
            }
            byte[] body = ("{\"opened\":" + count + "}").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(count > 0 ? 200 : 400, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
