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
 * Run: {@code java stubs/standin/AccountServer.java 8080}, then start the app with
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
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The account id of [phone] as the sign-in names it (+8613800138000), made on first use (ReminderRelay binds to it). */
    public String accountFor(String phone) { return accountIds.computeIfAbsent(phone, p -> "account_" + token(12)); }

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

    public static void main(String[] args) throws IOException {
        AccountServer server = new AccountServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("account stand-in on http://127.0.0.1:" + server.port() + "/");
    }
}
