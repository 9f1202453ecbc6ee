package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the update source (not the real service, and no store): it serves the release policy that
 * app.commerce.ReleasePolicyClient reads at GET /v1/release-policy, built from its own settings: the newest Android
 * version, the minimum security version, the previous supported version and until when it stays supported, and the
 * download page. Run alone: {@code java stubs/standin/UpdateServer.java 8083 1.0.40 [minimumSecurityVersion
 * [previousVersion [previousSupportedUntil]]]}; or mount it on an existing server with {@code new UpdateServer(server,
 * "1.0.40", null, null, null)}. The app takes {@code http://127.0.0.1:8083} as origin.
 */
public final class UpdateServer {
    /** The download page the policy names; the app keeps only https links on the vendor's site. */
    private static final String DOWNLOAD_PAGE = "https://vendor.example/download/";

    private final String currentVersion;
    private final String minimumSecurityVersion;
    private final String previousVersion;
    private final String previousSupportedUntil;
    private final HttpServer server;

    /** Mounts the policy route on [server]; a null minimum security version is the current one's. */
    public UpdateServer(HttpServer server, String currentVersion, String minimumSecurityVersion, String previousVersion,
            String previousSupportedUntil) {
        this.currentVersion = currentVersion;
        this.minimumSecurityVersion = minimumSecurityVersion == null ? currentVersion : minimumSecurityVersion;
        this.previousVersion = previousVersion;
        this.previousSupportedUntil = previousSupportedUntil;
        this.server = server;
        server.createContext("/v1/release-policy", this::policy);
    }

    /** Runs alone on 127.0.0.1:[port] (0 picks a free port). */
    public UpdateServer(int port, String currentVersion, String minimumSecurityVersion, String previousVersion,
            String previousSupportedUntil) throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), currentVersion, minimumSecurityVersion,
            previousVersion, previousSupportedUntil);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void policy(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestMethod().equals("GET")) { reply(exchange, 405, "{}"); return; }
        String android = "{\"currentVersion\":" + quoted(currentVersion)
            + ",\"minimumSecurityVersion\":" + quoted(minimumSecurityVersion)
            + ",\"previousVersion\":" + quoted(previousVersion)
            + ",\"previousSupportedUntil\":" + quoted(previousSupportedUntil) + "}";
        reply(exchange, 200, "{\"updateUrl\":\"" + DOWNLOAD_PAGE + "\",\"platforms\":{\"android\":" + android + "}}");
    }

    private static String quoted(String value) {
        return value == null ? "null" : "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8083;
        String current = args.length > 1 ? args[1] : "1.0.40";
        UpdateServer server = new UpdateServer(port, current, args.length > 2 ? args[2] : null,
            args.length > 3 ? args[3] : null, args.length > 4 ? args[4] : null);
        System.out.println("update stand-in on http://127.0.0.1:" + server.port() + "/ (newest " + current + ")");
    }
}
