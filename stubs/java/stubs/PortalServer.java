/*
 * Stand-in for the portal server, https://www.workbench.example, which can't be had here. A small
 * HTTPS file server on port 443 of this machine: it serves the files of one folder with their
 * Content-Type, Content-Length and Content-Disposition, answers a path set up as a redirect with
 * 302 and its Location and a forbidden one with 403, and keeps the Cookie header of the last
 * request. The tests' JVM resolves the portal's name to this machine (jdk.net.hosts.file) and
 * trusts the certificate that the build makes (javax.net.ssl.trustStore); the server's key is read
 * from the keystore that the portal.server.keystore property names.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PortalServer implements AutoCloseable {
    /** The store password that build/portal-server-keys.sh gives the keystore. */
    private static final char[] PASSWORD = "changeit".toCharArray();
    private final Path folder;
    private final HttpsServer server;
    private final Map<String, String> redirects = new ConcurrentHashMap<>();
    private final Set<String> forbidden = ConcurrentHashMap.newKeySet();
    private volatile String lastCookie;

    public PortalServer(Path folder) throws Exception {
        this.folder = folder.toAbsolutePath().normalize();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(System.getProperty("portal.server.keystore"))) {
            keys.load(input, PASSWORD);
        }
        KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        // Inside Robolectric's sandbox the JDK's own TLS fails to set up a server; Conscrypt works.
        SSLContext tls = SSLContext.getInstance("TLS", "Conscrypt");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::answer);
        server.start();
    }

    /** Answers requests for path with a 302 to location. */
    public void redirect(String path, String location) {
        redirects.put(path, location);
    }

    /** Answers requests for path with 403. */
    public void forbid(String path) {
        forbidden.add(path);
    }

    public String lastCookie() {
        return lastCookie;
    }

    private void answer(HttpExchange exchange) throws IOException {
        try (exchange) {
            lastCookie = exchange.getRequestHeaders().getFirst("Cookie");
            String path = exchange.getRequestURI().getPath();
            Path file = folder.resolve(path.substring(1)).normalize();
            if (redirects.containsKey(path)) {
                exchange.getResponseHeaders().set("Location", redirects.get(path));
                exchange.sendResponseHeaders(302, -1);
            } else if (forbidden.contains(path)) {
                exchange.sendResponseHeaders(403, -1);
            } else if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                String name = file.getFileName().toString();
                String type = URLConnection.guessContentTypeFromName(name);
                exchange.getResponseHeaders().set("Content-Type",
                        type == null ? "application/octet-stream" : type);
                exchange.getResponseHeaders().set("Content-Disposition",
                        "attachment; filename=\"" + name + "\"");
                exchange.sendResponseHeaders(200, Files.size(file));
                try (OutputStream body = exchange.getResponseBody()) {
                    Files.copy(file, body);
                }
            }
        }
    }

    @Override public void close() {
        server.stop(0);
    }
}
