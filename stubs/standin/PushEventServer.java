// Stand-in for the push service's HTTPS callback (the host of Constants.GCM_CLICK_CALLBACK_URI),
// which hears which pushes were opened. Listens on 127.0.0.1 over TLS with a self-signed key that
// the build makes with the JDK's keytool; a run points the host name at this machine (hosts file)
// and trusts that key store (javax.net.ssl.trustStore). Records each request and the "_PK" values.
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

    /** Serves on 127.0.0.1:port with the key in the PKCS12 key store. */
    public PushEventServer(File keyStore, String password, int port) throws IOException, GeneralSecurityException {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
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
