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
 * Stand-in for the public relay / signalling service (not the real service, and no TURN server): device access
 * (POST /v1/device-access/challenges and /tokens give a device a bearer token; one account, named at the start, owns
 * every device that asks, and a challenge's signature is not checked, as no device keys are known here), signalling
 * sessions (POST /v1/sessions, DELETE /v1/sessions/{id}), the end-to-end encrypted signals between a session's
 * controller and host (POST /v1/signals queues an envelope for its addressee, GET /v1/signals?waitMs= long-polls the
 * caller's queue; the relay reads only the routing fields) and per-session TURN credentials (POST /v1/turn-credentials;
 * they name this machine, and the stand-in WebRTC transport connects its peers directly). The host stand-in
 * (LanHost) signs in here as its own device when given this server's URL.
 * Run: {@code java stubs/standin/RelayServer.java 8084 account_standin01}, or mount it on a shared HttpServer.
 */
public final class RelayServer {
    private static final DateTimeFormatter INSTANT = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();
    private static final Pattern DEVICE = Pattern.compile("^device_[A-Za-z0-9_-]{8,80}$");
    private static final Pattern SESSION = Pattern.compile("^publicsession_[A-Za-z0-9_-]{8,96}$");

    private final String accountId;
    private final HttpServer ownServer;
    private final SecureRandom random = new SecureRandom();
    private final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "relay-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, Instant> challenges = new ConcurrentHashMap<>();
    /** Bearer token → device id. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** Session id → {controller device, host device}. */
    private final Map<String, String[]> sessions = new ConcurrentHashMap<>();
    private final Map<String, LinkedBlockingDeque<String>> inboxes = new ConcurrentHashMap<>();

    /** Mounts the relay's routes on [server] (which its owner starts and stops), for devices of [accountId]. */
    public RelayServer(HttpServer server, String accountId) {
        this.accountId = accountId;
        this.ownServer = null;
        mount(server);
    }

    /** Serves the relay on its own HTTP server at [port] (0: any free port). */
    public RelayServer(int port, String accountId) throws IOException {
        this.accountId = accountId;
        ownServer = HttpServer.create(new InetSocketAddress(port), 0);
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
        // Every request runs on the relay's own workers, so a long poll never holds the server's dispatcher.
        server.createContext("/v1/device-access/challenges", async(this::challenge));
        server.createContext("/v1/device-access/tokens", async(this::token));
        server.createContext("/v1/sessions", async(this::session));
        server.createContext("/v1/signals", async(this::signals));
        server.createContext("/v1/turn-credentials", async(this::turnCredential));
    }

    private HttpHandler async(HttpHandler handler) {
        return exchange -> workers.execute(() -> {
            try {
                handler.handle(exchange);
            } catch (Exception e) {
                System.out.println("relay: " + exchange.getRequestURI() + ": " + e);
                try { reply(exchange, 500, "{\"error\":\"relay-failed\"}"); } catch (IOException ignored) { }
            } finally {
                exchange.close();
            }
        });
    }

    // ---- device access ----

    private void challenge(HttpExchange exchange) throws IOException {
        String deviceId = field(body(exchange), "deviceId");
        if (!"POST".equals(exchange.getRequestMethod()) || deviceId == null || !DEVICE.matcher(deviceId).matches()) {
            reply(exchange, 400, "{\"error\":\"invalid-device-access-challenge\"}");
            return;
        }
        String id = "challenge_" + token(18);
        Instant expiresAt = Instant.now().plusSeconds(120);
        challenges.put(id, expiresAt);
        reply(exchange, 200, "{\"schemaVersion\":1,\"challenge\":{\"challengeId\":\"" + id + "\",\"accountId\":\"" + accountId
            + "\",\"deviceId\":\"" + deviceId + "\",\"nonce\":\"" + token(24) + "\",\"expiresAt\":\"" + INSTANT.format(expiresAt) + "\"}}");
    }

    private void token(HttpExchange exchange) throws IOException {
        String body = body(exchange);
        String challengeId = field(body, "challengeId");
        String deviceId = field(body, "deviceId");
        Instant expiry = challengeId == null ? null : challenges.remove(challengeId);
        if (expiry == null || !expiry.isAfter(Instant.now()) || deviceId == null || field(body, "signatureBase64") == null) {
            reply(exchange, 403, "{\"error\":\"device-access-denied\"}");
            return;
        }
        String accessToken = "relaytoken_" + token(24);
        tokens.put(accessToken, deviceId);
        System.out.println("relay: " + deviceId + " signed in");
        reply(exchange, 200, "{\"schemaVersion\":1,\"grant\":{\"accountId\":\"" + accountId + "\",\"deviceId\":\"" + deviceId
            + "\",\"accessToken\":\"" + accessToken + "\",\"expiresAt\":\"" + INSTANT.format(Instant.now().plusSeconds(3600)) + "\"}}");
    }

    /** The device that the request's bearer token names; null (and a 401 sent) when none. */
    private String caller(HttpExchange exchange) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String device = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        if (device == null) reply(exchange, 401, "{\"error\":\"unauthorized\"}");
        return device;
    }

    // ---- sessions, signals, TURN ----

    private void session(HttpExchange exchange) throws IOException {
        String device = caller(exchange);
        if (device == null) return;
        String path = exchange.getRequestURI().getPath();
        if ("DELETE".equals(exchange.getRequestMethod()) && path.startsWith("/v1/sessions/")) {
            String[] parties = sessions.remove(path.substring("/v1/sessions/".length()));
            if (parties != null) System.out.println("relay: session closed " + path.substring("/v1/sessions/".length()));
            reply(exchange, parties == null ? 404 : 204, null);
            return;
        }
        String body = body(exchange);
        String sessionId = field(body, "sessionId");
        String host = field(body, "hostDeviceId");
        if (!"POST".equals(exchange.getRequestMethod()) || sessionId == null || !SESSION.matcher(sessionId).matches()
            || !device.equals(field(body, "controllerDeviceId")) || host == null || !accountId.equals(field(body, "accountId"))) {
            reply(exchange, 400, "{\"error\":\"invalid-session\"}");
            return;
        }
        sessions.put(sessionId, new String[] {device, host});
        System.out.println("relay: session " + sessionId + " " + device + " -> " + host);
        reply(exchange, 204, null);
    }

    private void signals(HttpExchange exchange) throws IOException {
        String device = caller(exchange);
        if (device == null) return;
        if ("POST".equals(exchange.getRequestMethod())) {
            String envelope = body(exchange);
            String to = field(envelope, "toDeviceId");
            String[] parties = sessions.get(String.valueOf(field(envelope, "sessionId")));
            // A signal goes only between the two devices of an open session.
            if (to == null || parties == null || !device.equals(field(envelope, "fromDeviceId"))
                || !(List.of(parties).contains(device) && List.of(parties).contains(to))) {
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
        String device = caller(exchange);
        if (device == null) return;
        String sessionId = field(body(exchange), "sessionId");
        String[] parties = sessionId == null ? null : sessions.get(sessionId);
        if (parties == null || !List.of(parties).contains(device)) {
            reply(exchange, 404, "{\"error\":\"session-not-found\"}");
            return;
        }
        Instant now = Instant.now();
        String host = exchange.getLocalAddress().getAddress().getHostAddress();
        reply(exchange, 200, "{\"schemaVersion\":1,\"credential\":{\"schemaVersion\":1,\"authorizationId\":\"turnauth_" + token(12)
            + "\",\"sessionId\":\"" + sessionId + "\",\"controllerDeviceId\":\"" + parties[0] + "\",\"hostDeviceId\":\"" + parties[1]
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
            System.out.println("usage: java stubs/standin/RelayServer.java <port> <accountId>");
            return;
        }
        RelayServer relay = new RelayServer(Integer.parseInt(args[0]), args[1]);
        System.out.println("relay stand-in for " + args[1] + " on HTTP " + relay.port());
    }
}
