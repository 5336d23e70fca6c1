package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.Closeable;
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's three remote hosts, on 127.0.0.1 only (the test hosts file maps their
 * names here): on port 80 "config.example", serving the RSC exclusions list it is given; on port
 * 443 (TLS, with the certificate in the given key store) the album search host, answering from
 * its catalogue and serving the catalogue's images, and the crash-report host, keeping each report
 * PUT to it. The two TLS hosts are told apart by the Host header.
 */
public final class WebServer implements Closeable {
    public static final String SEARCH_HOST = "api.spotify.com";
    public static final String REPORT_HOST = "crash-reports.example";

    /** The exclusions list served, in the shape of the app's asset; none gives 404. */
    public volatile String exclusions;
    /** Each crash report's body by report id. */
    public final Map<String, String> reports = new ConcurrentHashMap<String, String>();
    public volatile int imageRequests;
    private final List<Album> catalogue = new ArrayList<Album>();
    private final HttpServer http;
    private final HttpsServer https;

    private static final class Album {
        final String artist;
        final String album;
        final byte[] image;

        Album(String artist, String album, byte[] image) {
            this.artist = artist;
            this.album = album;
            this.image = image;
        }
    }

    public WebServer(File keyStoreFile, char[] password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        http.createContext("/", this::config);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(tls));
        https.createContext("/", exchange -> {
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).split(":")[0];
            if (host.equals(REPORT_HOST)) {
                report(exchange);
            } else if (host.equals(SEARCH_HOST)) {
                search(exchange);
            } else {
                answer(exchange, 404, "text/plain", new byte[0]);
            }
        });
        http.start();
        https.start();
    }

    /** Adds an album whose search finds the image, served by this host. */
    public synchronized void addAlbum(String artist, String album, byte[] image) {
        catalogue.add(new Album(artist, album, image));
    }

    private void config(HttpExchange exchange) throws IOException {
        String list = exclusions;
        if (list == null || !exchange.getRequestURI().getPath().equals("/rsc_exclusions_min_max.json")) {
            answer(exchange, 404, "text/plain", new byte[0]);
        } else {
            answer(exchange, 200, "application/json", list.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** "/v1/search?q=artist album" lists the matching album's image; "/images/N" serves it. */
    private synchronized void search(HttpExchange exchange) throws IOException {
        // Unlike the Spotify Web API, no access token or type parameter is needed, the query must
        // equal "artist album" exactly apart from case, and at most one album comes back, with one
        // image URL and no sizes.
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/images/")) {
            imageRequests++;
            answer(exchange, 200, "image/jpeg", catalogue.get(Integer.parseInt(path.substring(8))).image);
            return;
        }
        String query = "";
        String parameters = exchange.getRequestURI().getRawQuery();
        for (String parameter : (parameters == null ? "" : parameters).split("&")) {
            if (parameter.startsWith("q=")) {
                query = URLDecoder.decode(parameter.substring(2), "UTF-8");
            }
        }
        String items = "";
        for (int i = 0; i < catalogue.size(); i++) {
            Album album = catalogue.get(i);
            if (query.equalsIgnoreCase(album.artist + " " + album.album)) {
                // Image URLs point back at this host, where Spotify's results point at a separate
                // image host.
                items = "{\"images\":[{\"url\":\"https://" + SEARCH_HOST + "/images/" + i + "\"}]}";
                break;
            }
        }
        String body = "{\"albums\":{\"items\":[" + items + "]},\"tracks\":{\"items\":[]}}";
        answer(exchange, 200, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Keeps a report PUT to "/crash_report/acra-app/ID" and answers as a document store does. */
    private void report(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!exchange.getRequestMethod().equals("PUT") || !path.startsWith("/crash_report/acra-app/")) {
            answer(exchange, 405, "text/plain", new byte[0]);
            return;
        }
        String id = path.substring(path.lastIndexOf('/') + 1);
        try (InputStream in = exchange.getRequestBody()) {
            reports.put(id, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        answer(exchange, 201, "application/json", ("{\"ok\":true,\"id\":\"" + id + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    private static void answer(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        http.stop(0);
        https.stop(0);
    }
}
