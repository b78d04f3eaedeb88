/*
 * Stand-in for the panel server, which can't be had here. It answers as panel.example over HTTPS
 * on 127.0.0.1:443, with the self-signed certificate kept beside it (panel.p12, password
 * "painel"). GET serves the files of one folder (a folder's address serves its index.html; the
 * query is ignored), so <folder>/<panel code>/ holds the panel page, atualizacao.json and
 * operacao.json, and <folder>/downloads/TvPlayer.apk the update. Each POST is a status report:
 * printed, and appended as one line to status-reports.jsonl in the folder.
 *
 * Alone: java stubs/panel/PanelServer.java <folder> [key store]. Tests start it in their own JVM
 * and hand it the TLS provider that works there.
 */
package panel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.security.Provider;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class PanelServer {
    public static final String REPORTS = "status-reports.jsonl";
    private static final char[] PASSWORD = "painel".toCharArray();

    private final Path folder;
    private final HttpsServer server;

    private PanelServer(Path folder, HttpsServer server) {
        this.folder = folder;
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        final Path folder = Paths.get(args.length > 0 ? args[0] : "target/panel");
        final Path keyStore = Paths.get(args.length > 1 ? args[1] : "stubs/panel/panel.p12");
        start(folder, keyStore, null);
        System.out.println("Painel em https://panel.example/ servindo " + folder.toAbsolutePath());
    }

    /** tls: the provider of the server's TLS, or null for the JVM's default. */
    public static PanelServer start(Path folder, Path keyStore, Provider tls) throws Exception {
        final KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keyStore)) {
            keys.load(input, PASSWORD);
        }
        final KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, PASSWORD);
        final SSLContext ssl = tls == null
                ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", tls);
        ssl.init(keyManagers.getKeyManagers(), null, null);

        final HttpsServer server = HttpsServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        final PanelServer panel = new PanelServer(folder.toAbsolutePath().normalize(), server);
        server.createContext("/", panel::handle);
        server.start();
        return panel;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if ("POST".equals(exchange.getRequestMethod())) {
                record(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                exchange.sendResponseHeaders(204, -1);
                return;
            }
            Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            if (Files.isDirectory(file)) {
                file = file.resolve("index.html");
            }
            if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            final byte[] body = Files.readAllBytes(file);
            exchange.getResponseHeaders().set("Content-Type", contentType(file.toString()));
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        } finally {
            exchange.close();
        }
    }

    private synchronized void record(String report) throws IOException {
        final String line = report.replace('\n', ' ').trim();
        System.out.println("status recebido: " + line);
        Files.write(folder.resolve(REPORTS), (line + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static String contentType(String name) {
        if (name.endsWith(".html")) return "text/html; charset=utf-8";
        if (name.endsWith(".json")) return "application/json";
        if (name.endsWith(".apk")) return "application/vnd.android.package-archive";
        if (name.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }
}
