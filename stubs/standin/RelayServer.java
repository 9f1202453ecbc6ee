package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the public relay / signalling service (not the real service, and no TURN server): signalling sessions
 * of an account's controller and host (POST /v1/sessions, DELETE /v1/sessions/{id}), the end-to-end encrypted signals
 * between them (POST /v1/signals queues an envelope for its addressee, GET /v1/signals?waitMs= long-polls the caller's
 * queue; the relay reads only the routing fields) and per-session TURN credentials (POST /v1/turn-credentials; they
 * name this machine, and the stand-in WebRTC transport connects its peers directly). A device calls with the bearer
 * token of the device access (AccountServer.DeviceAccess): in standin.Services the account stand-in's, for the devices
 * of the accounts that sign in there, and each session that is closed is reported to it as a connection record; run
 * alone, its own, where one account, named at the start, owns every device that asks. The host stand-in (LanHost)
 * signs in here as its own device when given this server's URL.
 * Run alone: {@code javac -d target/standin stubs/standin/*.java && java -cp target/standin standin.RelayServer 8084
 * account_standin01}.
 */
public final class RelayServer {
    private static final DateTimeFormatter INSTANT = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    private static final Pattern SESSION = Pattern.compile("^publicsession_[A-Za-z0-9_-]{8,96}$");

    private final AccountServer.DeviceAccess access;
    /** The account stand-in that takes the connection records (null when run alone). */
    private final AccountServer account;
    private final HttpServer ownServer;
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "relay-worker");
        thread.setDaemon(true);
        return thread;
    });
    /** An open session: its account, its two devices and when it opened. */
    private record Session(String accountId, String controller, String host, Instant startedAt) {
        boolean joins(String device) { return controller.equals(device) || host.equals(device); }
    }
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final Map<String, LinkedBlockingDeque<String>> inboxes = new ConcurrentHashMap<>();

    /**
     * Mounts the relay's routes on [server] (which its owner starts and stops, with an executor of many threads: a
     * long poll holds one), for the devices that have [account]'s device access; closed sessions go to its records.
     */
    public RelayServer(HttpServer server, AccountServer account) {
        this.access = account.deviceAccess();
        this.account = account;
        this.ownServer = null;
        mount(server);
    }

    /** Serves the relay and its own device access on its own HTTP server at [port] (0: any free port), for [accountId]. */
    public RelayServer(int port, String accountId) throws IOException {
        ownServer = HttpServer.create(new InetSocketAddress(port), 0);
        ownServer.setExecutor(workers);
        this.access = new AccountServer.DeviceAccess(ownServer, device -> accountId);
        this.account = null;
        mount(ownServer);
        ownServer.start();
    }

    public int port() { return ownServer.getAddress().getPort(); }

    /** The sessions that are open (created and not yet closed). */
    public int openSessions() { return sessions.size(); }

    public void stop() {
        if (ownServer != null) ownServer.stop(0);
        workers.shutdownNow();
    }

    private void mount(HttpServer server) {
        server.createContext("/v1/sessions", handled(this::session));
        server.createContext("/v1/signals", handled(this::signals));
        server.createContext("/v1/turn-credentials", handled(this::turnCredential));
    }

    private HttpHandler handled(HttpHandler handler) {
        return exchange -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                System.out.println("relay: " + exchange.getRequestURI() + ": " + e);
                try { reply(exchange, 500, "{\"error\":\"relay-failed\"}"); } catch (IOException ignored) { }
            } finally {
                exchange.close();
            }
        };
    }

    /** The account and device of the request's bearer token (device access); null (and a 401 sent) when none. */
    private AccountServer.DeviceAccess.Grant caller(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        AccountServer.DeviceAccess.Grant grant = header != null && header.startsWith("Bearer ") ? access.grant(header.substring(7)) : null;
        if (grant == null) reply(exchange, 401, "{\"error\":\"unauthorized\"}");
        return grant;
    }

    // ---- sessions, signals, TURN ----

    private void session(HttpExchange exchange) throws IOException {
        AccountServer.DeviceAccess.Grant grant = caller(exchange);
        if (grant == null) return;
        String device = grant.deviceId();
        String path = exchange.getRequestURI().getPath();
        if ("DELETE".equals(exchange.getRequestMethod()) && path.startsWith("/v1/sessions/")) {
            Session closed = sessions.remove(path.substring("/v1/sessions/".length()));
            if (closed != null) System.out.println("relay: session closed " + path.substring("/v1/sessions/".length()));
            if (closed != null && account != null) account.recordRelaySession(closed.accountId(), closed.host(), closed.controller(), closed.startedAt());
            reply(exchange, closed == null ? 404 : 204, null);
            return;
        }
        String body = body(exchange);
        String sessionId = field(body, "sessionId");
        String host = field(body, "hostDeviceId");
        if (!"POST".equals(exchange.getRequestMethod()) || sessionId == null || !SESSION.matcher(sessionId).matches()
            || !device.equals(field(body, "controllerDeviceId")) || host == null || !grant.accountId().equals(field(body, "accountId"))) {
            reply(exchange, 400, "{\"error\":\"invalid-session\"}");
            return;
        }
        sessions.put(sessionId, new Session(grant.accountId(), device, host, Instant.now()));
        System.out.println("relay: session " + sessionId + " " + device + " -> " + host);
        reply(exchange, 204, null);
    }

    private void signals(HttpExchange exchange) throws IOException {
        AccountServer.DeviceAccess.Grant grant = caller(exchange);
        if (grant == null) return;
        String device = grant.deviceId();
        if ("POST".equals(exchange.getRequestMethod())) {
            String envelope = body(exchange);
            String to = field(envelope, "toDeviceId");
            Session parties = sessions.get(String.valueOf(field(envelope, "sessionId")));
            // A signal goes only between the two devices of an open session.
            if (to == null || parties == null || !device.equals(field(envelope, "fromDeviceId"))
                || !(parties.joins(device) && parties.joins(to))) {
                reply(exchange, 403, "{\"error\":\"signal-not-routable\"}");
                return;
            }
            inboxes.computeIfAbsent(to, k -> new LinkedBlockingDeque<>()).add(envelope);
            reply(exchange, 202, null);
            return;
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        Matcher wait = Pattern.compile("waitMs=(\\d+)").matcher(query);
        long waitMs = wait.find() ? Math.min(25_000L, Long.parseLong(wait.group(1))) : 0L;
        // A device that polls is online: the account's directory shows it so.
        if (account != null) account.heard(device);
        LinkedBlockingDeque<String> inbox = inboxes.computeIfAbsent(device, k -> new LinkedBlockingDeque<>());
        List<String> taken = new ArrayList<>();
        try {
            String first = inbox.poll(waitMs, TimeUnit.MILLISECONDS);
            if (first != null) taken.add(first);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        inbox.drainTo(taken, 255);
        reply(exchange, 200, "{\"schemaVersion\":1,\"envelopes\":[" + String.join(",", taken) + "]}");
    }

    private void turnCredential(HttpExchange exchange) throws IOException {
        AccountServer.DeviceAccess.Grant grant = caller(exchange);
        if (grant == null) return;
        String device = grant.deviceId();
        String sessionId = field(body(exchange), "sessionId");
        Session parties = sessionId == null ? null : sessions.get(sessionId);
        if (parties == null || !parties.joins(device)) {
            reply(exchange, 404, "{\"error\":\"session-not-found\"}");
            return;
        }
        Instant now = Instant.now();
        String host = exchange.getLocalAddress().getAddress().getHostAddress();
        reply(exchange, 200, "{\"schemaVersion\":1,\"credential\":{\"schemaVersion\":1,\"authorizationId\":\"turnauth_" + token(12)
            + "\",\"sessionId\":\"" + sessionId + "\",\"controllerDeviceId\":\"" + parties.controller() + "\",\"hostDeviceId\":\"" + parties.host()
            + "\",\"relayRegion\":\"local\",\"urls\":[\"turn:" + host + ":3478?transport=tcp\"],\"username\":\""
            + (now.getEpochSecond() + 600) + ":" + device + "\",\"credential\":\"" + token(20) + "\",\"issuedAt\":\""
            + INSTANT.format(now) + "\",\"expiresAt\":\"" + INSTANT.format(now.plusSeconds(600)) + "\"}}");
    }

    // ---- helpers ----

    /** The first string value of [name] in [json] (the ids read here carry no escapes). */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"\\\\]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        if (json != null) exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: java -cp target/standin standin.RelayServer <port> <accountId>");
            return;
        }
        RelayServer relay = new RelayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("relay stand-in for " + args[1] + " on HTTP " + relay.port());
    }
}
