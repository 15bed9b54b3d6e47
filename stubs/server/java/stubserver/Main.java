// Part of the stand-in for the app's backend (which cannot be had here): starts the http and https listeners.
package stubserver;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Comparator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Usage: Main SEED.json KEYSTORE.p12 MEDIA_DIR. Ports from STUB_HTTP_PORT / STUB_HTTPS_PORT (80 / 443). */
public final class Main {
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: stubserver.Main SEED.json KEYSTORE.p12 MEDIA_DIR");
            System.exit(2);
        }
        int httpPort = Integer.parseInt(env("STUB_HTTP_PORT", "80"));
        int httpsPort = Integer.parseInt(env("STUB_HTTPS_PORT", "443"));
        String bind = env("STUB_BIND", "127.0.0.1");
        String base = env("STUB_PUBLIC_URL", "http://songshare.example" + (httpPort == 80 ? "" : ":" + httpPort));

        Path mediaDir = Path.of(args[2]);
        clear(mediaDir);
        Store store = new Store();
        store.load(Path.of(args[0]));
        Api api = new Api(store, new Media(base, mediaDir, store));
        ExecutorService pool = Executors.newCachedThreadPool();

        HttpServer http = HttpServer.create(new InetSocketAddress(bind, httpPort), 64);
        http.createContext("/", api);
        http.setExecutor(pool);

        HttpsServer https = HttpsServer.create(new InetSocketAddress(bind, httpsPort), 64);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext(Path.of(args[1]), "changeit".toCharArray())));
        https.createContext("/", api);
        https.setExecutor(pool);

        http.start();
        https.start();
        System.err.println("http on " + bind + ":" + httpPort + ", https on " + bind + ":" + httpsPort
                + ", " + store.users.size() + " users, " + store.songs.size() + " songs, media URLs under " + base);
        System.out.println("stub server ready");
        System.out.flush();
    }

    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    private static SSLContext sslContext(Path keystore, char[] password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    /** Uploads live only as long as the in-memory state that points at them. */
    private static void clear(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (var walk = Files.walk(dir)) {
                for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) Files.delete(p);
            }
        }
        Files.createDirectories(dir);
    }
}
