package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the account server (not the real service): phone sign-in by SMS code, token refresh and revocation,
 * at the paths that account.AccountClient calls, and the signed-in account snapshot (GET /v1/account/session).
 * No SMS is sent: the code is printed on this process's output.
 * It also keeps the account's hosts (the names given after the port; each gets its own Ed25519 key) for the device
 * directory (GET /v1/account/devices), and the desktop QR logins and TV pairings that a phone approves by scanning
 * (/v1/account/qr-login/sessions/scan|decision, /v1/account/tv-pairing/scan|decision). A desktop or TV opens one with
 * POST /v1/account/qr-login/sessions or POST /v1/account/tv-pairing (guessed paths: the app never calls them); the
 * id to show as a QR code is printed. There is no device access service: /v1/device-access/* answer 404.
 * Run: {@code java stubs/standin/AccountServer.java 8080 [hostName ...]}, then start the app with
 * {@code -Dcodow.endpoints.origin=http://127.0.0.1:8080/}.
 */
public final class AccountServer {
    private static final long CODE_LIFETIME_MS = 5 * 60_000L;
    private static final int RESEND_WAIT_SECONDS = 60;
    private static final Pattern PHONE = Pattern.compile("^\\+861[0-9]{10}$");

    private final SecureRandom random = new SecureRandom();
    private final Map<String, PendingCode> pending = new ConcurrentHashMap<>();
    private final Map<String, Long> lastSentAt = new ConcurrentHashMap<>();
    private final Map<String, String> refreshTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final Map<String, String> accountIds = new ConcurrentHashMap<>();
    private final HttpServer server;

    private record PendingCode(String phone, String code, long expiresAt) {}

    public AccountServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1/account/phone-login/code", this::sendCode);
        server.createContext("/v1/account/phone-login/token", this::token);
        server.createContext("/v1/account/phone-login/revoke", this::revoke);
        server.createContext("/v1/account/session", this::session);
        server.createContext("/v1/account/devices", this::devices);
        server.createContext("/v1/account/qr-login/sessions", exchange -> open(exchange, "qrl_", "loginId"));
        server.createContext("/v1/account/qr-login/sessions/scan", exchange -> scan(exchange, "loginId"));
        server.createContext("/v1/account/qr-login/sessions/decision", exchange -> decide(exchange, "loginId"));
        server.createContext("/v1/account/tv-pairing", exchange -> open(exchange, "tvp_", "pairingId"));
        server.createContext("/v1/account/tv-pairing/scan", exchange -> scan(exchange, "pairingId"));
        server.createContext("/v1/account/tv-pairing/decision", exchange -> decide(exchange, "pairingId"));
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    private void sendCode(HttpExchange exchange) throws IOException {
        Matcher m = Pattern.compile("\"phoneNumber\"\\s*:\\s*\"([^\"]*)\"").matcher(body(exchange));
        String phone = m.find() ? m.group(1) : "";
        if (!PHONE.matcher(phone).matches()) {
            reply(exchange, 400, "{\"error\":{\"code\":\"phone-login-region-unsupported\"}}");
            return;
        }
        long now = System.currentTimeMillis();
        Long last = lastSentAt.get(phone);
        if (last != null && now - last < RESEND_WAIT_SECONDS * 1000L) {
            long wait = RESEND_WAIT_SECONDS - (now - last) / 1000;
            reply(exchange, 429, "{\"error\":{\"code\":\"phone-login-rate-limited\",\"retryAfterSeconds\":" + wait + "}}");
            return;
        }
        lastSentAt.put(phone, now);
        String requestId = "plr_" + token(32);
        String code = String.format("%06d", random.nextInt(1_000_000));
        pending.put(requestId, new PendingCode(phone, code, now + CODE_LIFETIME_MS));
        System.out.println("sign-in code for " + phone + ": " + code);
        reply(exchange, 202, "{\"requestId\":\"" + requestId + "\",\"retryAfterSeconds\":" + RESEND_WAIT_SECONDS + "}");
    }

    private void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(body(exchange));
        if ("refresh_token".equals(form.get("grant_type"))) {
            String account = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (account == null) { reply(exchange, 400, "{\"error\":\"invalid_grant\"}"); return; }
            reply(exchange, 200, issueTokens(account));
            return;
        }
        PendingCode code = pending.get(String.valueOf(form.get("request_id")));
        if (code == null || code.expiresAt() < System.currentTimeMillis()) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\",\"codow_error\":\"phone-login-expired\"}");
            return;
        }
        if (!code.phone().equals(form.get("phone_number")) || !code.code().equals(form.get("code"))) {
            reply(exchange, 400, "{\"error\":\"invalid_grant\",\"codow_error\":\"phone-login-code-rejected\"}");
            return;
        }
        pending.remove(form.get("request_id"));
        reply(exchange, 200, issueTokens(code.phone()));
    }

    private void revoke(HttpExchange exchange) throws IOException {
        refreshTokens.remove(String.valueOf(form(body(exchange)).get("token")));
        reply(exchange, 200, "{}");
    }

    /** The snapshot of the account whose access token the request carries; 401 for any other token. */
    private void session(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String phone = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (phone == null) {
            reply(exchange, 401, "{\"error\":\"account-session-required\"}");
            return;
        }
        String accountId = accountIds.computeIfAbsent(phone, p -> "account_" + token(12));
        String now = java.time.format.DateTimeFormatter.ISO_INSTANT.format(java.time.Instant.now().truncatedTo(java.time.temporal.ChronoUnit.SECONDS).plusMillis(1));
        reply(exchange, 200, "{\"schemaVersion\":1,\"snapshot\":{\"schemaVersion\":1,\"mode\":\"account\",\"status\":\"signed-in\","
            + "\"account\":{\"accountId\":\"" + accountId + "\",\"displayName\":\"" + phone.substring(phone.length() - 4) + "\"},"
            + "\"refreshedAt\":\"" + now + "\",\"diagnosticCode\":null}}");
    }

    private String issueTokens(String account) {
        String refresh = token(32);
        refreshTokens.put(refresh, account);
        String access = token(48);
        accessTokens.put(access, account);
        return "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
            + "\",\"token_type\":\"Bearer\",\"expires_in\":3600}";
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> out = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                out.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    private static void reply(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    // The account's hosts and the pending QR logins / TV pairings.
    private final java.util.List<String> hosts = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Approval> approvals = new ConcurrentHashMap<>();
    private static final long APPROVAL_LIFETIME_MS = 5 * 60_000L;

    /** A desktop login or TV pairing: who opened it (name, address), when, and the account that scanned it. */
    private static final class Approval {
        final String name; final String address; final java.time.Instant requestedAt; final long expiresAt;
        volatile String scannedBy; volatile String state = "pending";
        Approval(String name, String address, java.time.Instant requestedAt, long expiresAt) {
            this.name = name; this.address = address; this.requestedAt = requestedAt; this.expiresAt = expiresAt;
        }
    }

    /** Adds a host that every account of this stand-in owns (its directory entry gets a fresh Ed25519 key). */
    public void addHost(String displayName) {
        try {
            byte[] spki = java.security.KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPublic().getEncoded();
            String fingerprint = Base64.getUrlEncoder().withoutPadding()
                .encodeToString(java.security.MessageDigest.getInstance("SHA-256").digest(spki));
            String now = stamp(java.time.Instant.now());
            hosts.add("{\"deviceId\":\"device_" + token(12) + "\",\"displayName\":\"" + displayName
                + "\",\"platform\":\"windows\",\"appVersion\":\"1.0.38\",\"roles\":[\"host\"],\"publicKeyAlgorithm\":\"ed25519\","
                + "\"publicKeySpkiBase64\":\"" + Base64.getEncoder().encodeToString(spki) + "\",\"publicKeyFingerprintSha256\":\""
                + fingerprint + "\",\"claimedAt\":\"" + now + "\",\"updatedAt\":\"" + now + "\",\"revokedAt\":null,"
                + "\"presence\":{\"status\":\"unknown\",\"observedAt\":\"" + now + "\",\"expiresAt\":null}}");
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The account of the request's access token; null (and a 401 sent) for any other token. */
    private String account(HttpExchange exchange) throws IOException {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        String phone = auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
        if (phone == null) {
            reply(exchange, 401, "{\"schemaVersion\":1,\"error\":{\"code\":\"account-session-required\"}}");
            return null;
        }
        return accountIds.computeIfAbsent(phone, p -> "account_" + token(12));
    }

    private void devices(HttpExchange exchange) throws IOException {
        String accountId = account(exchange);
        if (accountId == null) return;
        reply(exchange, 200, "{\"schemaVersion\":1,\"directory\":{\"schemaVersion\":1,\"accountId\":\"" + accountId
            + "\",\"revision\":" + hosts.size() + ",\"generatedAt\":\"" + stamp(java.time.Instant.now()) + "\",\"devices\":["
            + String.join(",", hosts) + "]}}");
    }

    /** A desktop (qrl_) or a TV (tvp_) opens a request; its id is printed for the QR code. */
    private void open(HttpExchange exchange, String prefix, String idField) throws IOException {
        Matcher m = Pattern.compile("\"deviceName\"\\s*:\\s*\"([^\"]{1,64})\"").matcher(body(exchange));
        String id = prefix + token(32);
        java.time.Instant now = java.time.Instant.now();
        approvals.put(id, new Approval(m.find() ? m.group(1) : "DESKTOP-STANDIN", exchange.getRemoteAddress().getAddress().getHostAddress(),
            now, now.toEpochMilli() + APPROVAL_LIFETIME_MS));
        System.out.println((prefix.equals("tvp_") ? "TV pairing QR: exampleapp://pair-tv?v=1&id=" : "QR login QR: ") + id);
        reply(exchange, 201, "{\"schemaVersion\":1,\"" + idField + "\":\"" + id + "\",\"expiresAt\":\""
            + stamp(now.plusMillis(APPROVAL_LIFETIME_MS)) + "\"}");
    }

    /** The request that the body names, if the caller may act on it; else the error is sent and null returned. */
    private Approval approval(HttpExchange exchange, String accountId, String id) throws IOException {
        Approval approval = approvals.get(id);
        String kind = id.startsWith("tvp_") ? "tv-pairing" : "qr-login";
        String error = approval == null ? kind + "-not-found"
            : approval.expiresAt < System.currentTimeMillis() ? kind + "-expired"
            : approval.scannedBy != null && !approval.scannedBy.equals(accountId) ? kind + "-scanned-elsewhere"
            : !approval.state.equals("pending") && !approval.state.equals("scanned") ? kind + "-already-decided" : null;
        if (error == null) return approval;
        reply(exchange, approval == null ? 404 : 409, "{\"schemaVersion\":1,\"error\":{\"code\":\"" + error + "\"}}");
        return null;
    }

    private static String field(String body, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private void scan(HttpExchange exchange, String idField) throws IOException {
        String accountId = account(exchange);
        if (accountId == null) return;
        String id = field(body(exchange), idField);
        Approval a = approval(exchange, accountId, id);
        if (a == null) return;
        a.scannedBy = accountId;
        a.state = "scanned";
        // Same network: the phone calls from the address that opened the request.
        boolean sameNetwork = a.address.equals(exchange.getRemoteAddress().getAddress().getHostAddress());
        String details = "\"deviceName\":\"" + a.name + "\",\"appVersion\":\"1.0.38\",\"approximateNetwork\":null,\"sameNetwork\":"
            + sameNetwork + ",\"requestedAt\":\"" + stamp(a.requestedAt) + "\"";
        String expires = stamp(java.time.Instant.ofEpochMilli(a.expiresAt));
        reply(exchange, 200, idField.equals("loginId")
            ? "{\"schemaVersion\":1,\"loginId\":\"" + id + "\",\"state\":\"scanned\",\"expiresAt\":\"" + expires
                + "\",\"desktop\":{\"platform\":\"windows\"," + details + "}}"
            : "{\"schemaVersion\":1,\"pairingId\":\"" + id + "\",\"expiresAt\":\"" + expires + "\"," + details
                + ",\"extraConfirmationRequired\":" + !sameNetwork + "}");
    }

    private void decide(HttpExchange exchange, String idField) throws IOException {
        String accountId = account(exchange);
        if (accountId == null) return;
        String body = body(exchange);
        String id = field(body, idField);
        Approval a = approval(exchange, accountId, id);
        if (a == null) return;
        if (a.scannedBy == null) {
            reply(exchange, 409, "{\"schemaVersion\":1,\"error\":{\"code\":\"" + (id.startsWith("tvp_") ? "tv-pairing" : "qr-login") + "-not-scanned\"}}");
            return;
        }
        a.state = field(body, "decision").equals("confirm") ? "confirmed" : "denied";
        System.out.println(id + " " + a.state + " by " + accountId);
        reply(exchange, 200, "{\"schemaVersion\":1,\"" + idField + "\":\"" + id + "\",\"state\":\"" + a.state + "\"}");
    }

    /** UTC with exactly three fractional digits, as the app's validators require. */
    private static String stamp(java.time.Instant instant) {
        return java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
            .withZone(java.time.ZoneOffset.UTC).format(instant);
    }

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        for (int i = 1; i < args.length; i++) server.addHost(args[i]);
        System.out.println("account stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
