// Stand-in for every outside web host the launcher calls: one HTTPS server on 127.0.0.1:443 that
// answers by the request's Host header. stubs/hosts points the host names here; each group of hosts
// is played by its own class, which registers a handler per host name.

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WebStandIn {
    public static void main(String[] args) throws Exception {
        Path stubs = Path.of(args[0]);
        Map<String, HttpHandler> hosts = new HashMap<>();
        GameHosts.register(hosts, stubs);
        LoaderHosts.register(hosts, stubs);
        ModCatalogHosts.register(hosts, stubs);
        SignInHosts.register(hosts, stubs);
        JavaRuntimeHost.register(hosts, stubs);
        BackendHost.register(hosts, stubs);

        KeyStore ks = KeyStore.getInstance("PKCS12");
        char[] pass = "standin".toCharArray();
        try (FileInputStream in = new FileInputStream(stubs.resolve("target/standin.p12").toFile())) {
            ks.load(in, pass);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        // All host names are served from this one local address with the certificate in
        // standin.p12. The public hosts each run their own servers with their own certificates.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 64);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            String host = ex.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
            HttpHandler h = hosts.get(host);
            try {
                if (h == null) Http.send(ex, 404, "text/plain", ("unknown host " + host).getBytes());
                else h.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                Http.send(ex, 500, "text/plain", String.valueOf(e).getBytes());
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("web stand-in up on 127.0.0.1:443 for " + hosts.keySet());
    }
}
