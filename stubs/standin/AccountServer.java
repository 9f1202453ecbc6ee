package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the account server (not the real service): phone sign-in by SMS code, token refresh and revocation,
 * at the paths that account.AccountClient calls, and the signed-in account snapshot (GET /v1/account/session).
 * No SMS is sent: the code is printed on this process's output. It also pairs PCs by the code they show (host
 * binding): a host (LanHost) opens an offer here, the app redeems it, the host approves, and the PC joins the account.
 * It also keeps the account's hosts (the names given after the port; each gets its own Ed25519 key) for the device
 * directory (GET /v1/account/devices), and the desktop QR logins and TV pairings that a phone approves by scanning
 * (/v1/account/qr-login/sessions/scan|decision, /v1/account/tv-pairing/scan|decision). A desktop or TV opens one with
 * POST /v1/account/qr-login/sessions or POST /v1/account/tv-pairing (guessed paths: the app never calls them); the
 * id to show as a QR code is printed. It grants device access ({@link DeviceAccess}, /v1/device-access/*) to the
 * account's devices: the phones that claimed themselves for it and the PCs paired by code; the relay stand-ins that
 * run beside it in standin.Services take its access tokens.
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
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
    }

    /** Mounts the routes on {@code server} and starts it (standin.Services mounts several stand-ins on one server). */
    public AccountServer(HttpServer server) {
        this.server = server;
        server.createContext("/v1/account/phone-login/code", this::sendCode);
        server.createContext("/v1/account/phone-login/token", this::token);
        server.createContext("/v1/account/phone-login/revoke", this::revoke);
        server.createContext("/v1/account/session", this::session);
        // The account pages (login devices, data rights, deletion, connection records, feedback) and what their
        // device-authenticated requests rest on: claiming this phone for the account and its device access tokens.
        server.createContext("/v1/account/device-claims", this::deviceClaim);
        server.createContext("/v1/account/device-claims/exchange", this::deviceClaimExchange);
        server.createContext("/v1/account/devices", this::deviceDirectory);
        deviceAccess = new DeviceAccess(server, this::ownerOf);
        server.createContext("/v1/account/login-devices", this::loginDevices);
        server.createContext("/v1/account/login-devices/verification/send", this::verificationSend);
        server.createContext("/v1/account/login-devices/verification/confirm", this::verificationConfirm);
        server.createContext("/v1/account/login-devices/remove", this::loginDeviceRemove);
        server.createContext("/v1/account/data-rights", this::dataRights);
        server.createContext("/v1/account/deletion-requests", this::deletionRequest);
        server.createContext("/v1/account/deletion-requests/cancel", this::deletionCancel);
        server.createContext("/v1/account/deletion-request", this::deletionStatus);
        server.createContext("/v1/account/connection-records", this::connectionRecords);
        server.createContext("/v1/account/product-feedback", this::productFeedback);
        server.createContext("/v1/account/product-feedback/result", this::productFeedbackResult);
        server.createContext("/v1/account/qr-login/sessions", exchange -> open(exchange, "qrl_", "loginId"));
        server.createContext("/v1/account/qr-login/sessions/scan", exchange -> scan(exchange, "loginId"));
        server.createContext("/v1/account/qr-login/sessions/decision", exchange -> decide(exchange, "loginId"));
        server.createContext("/v1/account/tv-pairing", exchange -> open(exchange, "tvp_", "pairingId"));
        server.createContext("/v1/account/tv-pairing/scan", exchange -> scan(exchange, "pairingId"));
        server.createContext("/v1/account/tv-pairing/decision", exchange -> decide(exchange, "pairingId"));
        // Pairing a PC by the code it shows (host binding): the host opens an offer, the app redeems it.
        server.createContext("/v1/account/host-binding-offers", this::hostBindingOffers);
        server.createContext("/v1/account/host-binding-offers/resolve", this::hostBindingResolve);
        server.createContext("/v1/account/host-binding-redemptions", this::hostBindingRedemptions);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    /** The device access of this server's accounts (standin.Services hands it to the relay stand-ins). */
    public DeviceAccess deviceAccess() { return deviceAccess; }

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

    // ---- Account pages: device claims, device access, login devices, data rights, deletion, records, feedback ----

    private static final java.time.format.DateTimeFormatter INSTANT =
        new java.time.format.DateTimeFormatterBuilder().appendInstant(3).toFormatter();

    /** An account device: claimed by the app, or added as a device signed in elsewhere ({@link #addLoginDevice}). */
    private static final class Device {
        final String phone, deviceId, displayName, platform, kind, osVersion, appVersion, rolesJson, spki, fingerprint, claimedAt;
        String lastActiveAt, revokedAt, removedBy;
        Device(String phone, String deviceId, String displayName, String platform, String kind, String osVersion,
               String appVersion, String rolesJson, String spki, String fingerprint, String claimedAt) {
            this.phone = phone; this.deviceId = deviceId; this.displayName = displayName; this.platform = platform;
            this.kind = kind; this.osVersion = osVersion; this.appVersion = appVersion; this.rolesJson = rolesJson;
            this.spki = spki; this.fingerprint = fingerprint; this.claimedAt = claimedAt; this.lastActiveAt = claimedAt;
        }
    }

    private record Challenge(String phone, String deviceId, String issuedAt, long expiresAt) {}
    private record LoginCode(String code, long expiresAt, int attemptsLeft) {}
    private record Deletion(String requestId, String state, String requestedAt, String executeAfter) {}
    private record Record(String phone, String recordId, String hostId, String hostName, String controllerId,
                          String controllerName, Instant startedAt, long seconds, boolean relayed) {}
    private record Feedback(String phone, String kind, String body, String updatedAt) {}

    private final Map<String, Device> devices = new ConcurrentHashMap<>();
    private final Map<String, Challenge> challenges = new ConcurrentHashMap<>();
    private final DeviceAccess deviceAccess;
    private final Map<String, LoginCode> loginCodes = new ConcurrentHashMap<>();
    private final Map<String, Long> verifiedUntil = new ConcurrentHashMap<>();
    private final Map<String, Deletion> deletions = new ConcurrentHashMap<>();
    private final java.util.List<Record> records = new java.util.concurrent.CopyOnWriteArrayList<>();
    private final Map<String, Feedback> feedback = new ConcurrentHashMap<>();

    /** A device of [phone]'s account that signed in elsewhere (a test or a run sets it up); returns its device id. */
    public String addLoginDevice(String phone, String displayName, String platform, String kind) {
        String deviceId = "device_" + token(12);
        String now = INSTANT.format(Instant.now());
        devices.put(deviceId, new Device(phone, deviceId, displayName, platform, kind, null, "1.0.0", "[\"controller\"]",
            "MCowBQYDK2VwAyEA" + Base64.getEncoder().encodeToString(new byte[32]), token(32).substring(0, 43), now));
        return deviceId;
    }

    /** One finished connection of [phone]'s account from the controller to the host (the relay reports these). */
    public void recordConnection(String phone, String hostId, String hostName, String controllerId, String controllerName,
                                 Instant startedAt, long seconds) {
        records.add(new Record(phone, "connrec_" + token(18), hostId, hostName, controllerId, controllerName, startedAt, seconds, false));
    }

    /** A relay session of [accountId]'s account from the controller to the host, started at [startedAt], ended now (RelayServer reports it). */
    public void recordRelaySession(String accountId, String hostId, String controllerId, Instant startedAt) {
        String phone = accountIds.entrySet().stream().filter(e -> e.getValue().equals(accountId)).map(Map.Entry::getKey).findFirst().orElse(null);
        if (phone == null) return;
        Device host = devices.get(hostId), controller = devices.get(controllerId);
        records.add(new Record(phone, "connrec_" + token(18), hostId, host == null ? hostId : host.displayName, controllerId,
            controller == null ? controllerId : controller.displayName, startedAt, Instant.now().getEpochSecond() - startedAt.getEpochSecond(), true));
    }

    /** Removes every device of [phone]'s account, as a device named [byName] does (a test sets it up). */
    public void removeDevices(String phone, String byName) {
        String now = INSTANT.format(Instant.now());
        for (Device device : devices.values()) {
            if (device.phone.equals(phone)) { device.revokedAt = now; device.removedBy = byName; }
        }
    }

    /** The feedback stored for [phone]'s account as "kind: text", in no particular order. */
    public java.util.List<String> storedFeedback(String phone) {
        return feedback.values().stream().filter(f -> f.phone().equals(phone)).map(f -> f.kind() + ": " + f.body()).toList();
    }

    private String phoneOf(HttpExchange exchange) {
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        return auth.startsWith("Bearer ") ? accessTokens.get(auth.substring(7)) : null;
    }

    private String accountIdOf(String phone) {
        return accountIds.computeIfAbsent(phone, p -> "account_" + token(12));
    }

    /** The account's phone, or null after a 401 answer. */
    private String requireAccount(HttpExchange exchange) throws IOException {
        String phone = phoneOf(exchange);
        if (phone == null) reply(exchange, 401, error("account-auth-required"));
        return phone;
    }

    /** The calling device of the account (its id and access token headers), or null after the error answer. */
    private Device requireDevice(HttpExchange exchange, String phone) throws IOException {
        String id = exchange.getRequestHeaders().getFirst("X-Codow-Device-Id");
        DeviceAccess.Grant grant = deviceAccess.grant(exchange.getRequestHeaders().getFirst("X-Codow-Device-Access"));
        Device device = id == null ? null : devices.get(id);
        if (device != null && device.phone.equals(phone) && device.revokedAt != null) {
            reply(exchange, 403, "{\"schemaVersion\":1,\"error\":{\"code\":\"account-device-removed\",\"removal\":{\"removedAt\":\""
                + device.revokedAt + "\",\"byDisplayName\":" + quote(device.removedBy) + "}}}");
            return null;
        }
        if (device == null || !device.phone.equals(phone) || grant == null || !grant.deviceId().equals(id)) {
            reply(exchange, 401, error("account-device-auth-invalid"));
            return null;
        }
        device.lastActiveAt = INSTANT.format(Instant.now());
        return device;
    }

    private void deviceClaim(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        String deviceId = str(body(exchange), "deviceId");
        if (deviceId == null) { reply(exchange, 400, error("invalid-device-claim")); return; }
        Instant now = Instant.now();
        String nonce = token(24);
        challenges.put(nonce, new Challenge(phone, deviceId, INSTANT.format(now), now.plusSeconds(300).toEpochMilli()));
        reply(exchange, 200, "{\"schemaVersion\":1,\"payload\":{\"schemaVersion\":1,\"service\":\"arc-account-device-claim\","
            + "\"accountId\":\"" + accountIdOf(phone) + "\",\"deviceId\":" + quote(deviceId) + ",\"challengeNonce\":\"" + nonce
            + "\",\"issuedAt\":\"" + INSTANT.format(now) + "\",\"expiresAt\":\"" + INSTANT.format(now.plusSeconds(300)) + "\"}}");
    }

    /** The signed claim: the identity it carries becomes (or stays) the account's device. The signature is not checked. */
    private void deviceClaimExchange(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        String json = body(exchange);
        Challenge challenge = challenges.remove(String.valueOf(str(json, "challengeNonce")));
        String deviceId = str(json, "deviceId");
        if (challenge == null || !challenge.phone().equals(phone) || !challenge.deviceId().equals(deviceId)
            || challenge.expiresAt() < System.currentTimeMillis()) {
            reply(exchange, 403, error("account-device-claim-not-authorized"));
            return;
        }
        Matcher roles = Pattern.compile("\"roles\"\\s*:\\s*(\\[[^\\]]*\\])").matcher(json);
        String formFactor = str(json, "formFactor");
        String now = INSTANT.format(Instant.now());
        Device device = new Device(phone, deviceId, str(json, "displayName"), str(json, "platform"),
            formFactor == null ? "phone" : formFactor, str(json, "osVersion"), str(json, "appVersion"),
            roles.find() ? roles.group(1) : "[\"controller\"]", str(json, "publicKeySpkiBase64"),
            str(json, "publicKeyFingerprintSha256"), now);
        devices.put(deviceId, device);
        reply(exchange, 200, "{\"schemaVersion\":1,\"directory\":" + directory(phone) + ",\"selfRegistration\":{\"schemaVersion\":1,"
            + "\"service\":\"codow-account-device-self-registration\",\"accountId\":\"" + accountIdOf(phone) + "\",\"deviceId\":"
            + quote(deviceId) + ",\"platform\":" + quote(device.platform) + ",\"roles\":" + device.rolesJson
            + ",\"publicKeySpkiBase64\":" + quote(device.spki) + ",\"publicKeyFingerprintSha256\":" + quote(device.fingerprint)
            + ",\"registeredAt\":\"" + now + "\",\"verifiedAt\":\"" + now + "\",\"status\":\"active\"}}");
    }

    private String directory(String phone) {
        StringBuilder out = new StringBuilder("{\"schemaVersion\":1,\"accountId\":\"" + accountIdOf(phone) + "\",\"revision\":"
            + devices.size() + ",\"generatedAt\":\"" + INSTANT.format(Instant.now()) + "\",\"devices\":[");
        String sep = "";
        for (Device d : devices.values()) {
            if (!d.phone.equals(phone)) continue;
            out.append(sep).append("{\"deviceId\":").append(quote(d.deviceId)).append(",\"displayName\":").append(quote(d.displayName))
                .append(",\"platform\":").append(quote(d.platform)).append(",\"appVersion\":").append(quote(d.appVersion))
                .append(",\"roles\":").append(d.rolesJson).append(",\"publicKeyAlgorithm\":\"ed25519\",\"publicKeySpkiBase64\":")
                .append(quote(d.spki)).append(",\"publicKeyFingerprintSha256\":").append(quote(d.fingerprint))
                .append(",\"claimedAt\":\"").append(d.claimedAt).append("\",\"updatedAt\":\"").append(d.claimedAt)
                .append("\",\"revokedAt\":").append(quote(d.revokedAt)).append(",\"presence\":").append(presence(d)).append("}");
            sep = ",";
        }
        for (String host : hosts) { out.append(sep).append(host); sep = ","; }
        return out.append("]}").toString();
    }

    /** When the relay last heard each device poll it (RelayServer reports it). */
    private final Map<String, Instant> lastHeard = new ConcurrentHashMap<>();

    /** [deviceId] polled the relay just now: the directory shows it online for a minute. */
    public void heard(String deviceId) { lastHeard.put(deviceId, Instant.now()); }

    private String presence(Device d) {
        Instant heard = lastHeard.get(d.deviceId);
        if (heard == null || heard.plusSeconds(60).isBefore(Instant.now())) {
            return "{\"status\":\"unknown\",\"observedAt\":\"" + d.claimedAt + "\",\"expiresAt\":null}";
        }
        return "{\"status\":\"online\",\"observedAt\":\"" + INSTANT.format(heard) + "\",\"expiresAt\":\"" + INSTANT.format(heard.plusSeconds(60)) + "\"}";
    }

    private void deviceDirectory(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        reply(exchange, 200, "{\"schemaVersion\":1,\"directory\":" + directory(phone) + "}");
    }

    /** The account of [deviceId]: a device of an account that is not removed; null for any other. */
    private String ownerOf(String deviceId) {
        Device device = deviceId == null ? null : devices.get(deviceId);
        return device == null || device.revokedAt != null ? null : accountIdOf(device.phone);
    }

    /**
     * Device access (POST /v1/device-access/challenges and /tokens), the one implementation of the stand-ins: a device
     * that [owner] names an account for gets a challenge for 60 s, and the signed challenge buys a bearer token for ten
     * minutes (the signature is not checked). The account stand-in's owner is its devices' account; the relay
     * stand-ins, run alone, give every device to the one account they are started for.
     */
    public static final class DeviceAccess {
        /** A live access token's account and device. */
        public record Grant(String accountId, String deviceId, long expiresAt) {}

        private final java.util.function.Function<String, String> owner;
        private final SecureRandom random = new SecureRandom();
        private final Map<String, Grant> challenges = new ConcurrentHashMap<>();
        private final Map<String, Grant> tokens = new ConcurrentHashMap<>();

        /** Mounts the routes on [server] for the devices that [owner] (device id to account id, null: none) names. */
        public DeviceAccess(HttpServer server, java.util.function.Function<String, String> owner) {
            this.owner = owner;
            server.createContext("/v1/device-access/challenges", this::challenge);
            server.createContext("/v1/device-access/tokens", this::token);
        }

        /** The account and device of [accessToken] while it lives; null for any other token. */
        public Grant grant(String accessToken) {
            Grant grant = accessToken == null ? null : tokens.get(accessToken);
            return grant == null || grant.expiresAt() < System.currentTimeMillis() ? null : grant;
        }

        private void challenge(HttpExchange exchange) throws IOException {
            String deviceId = str(body(exchange), "deviceId");
            String accountId = deviceId == null ? null : owner.apply(deviceId);
            if (accountId == null) { reply(exchange, 404, error("public-device-access-device-unavailable")); return; }
            Instant expires = Instant.now().plusSeconds(60);
            String nonce = secret(24);
            challenges.put(nonce, new Grant(accountId, deviceId, expires.toEpochMilli()));
            reply(exchange, 200, "{\"schemaVersion\":1,\"challenge\":{\"schemaVersion\":1,\"accountId\":\"" + accountId
                + "\",\"deviceId\":" + quote(deviceId) + ",\"nonce\":\"" + nonce + "\",\"expiresAt\":\"" + INSTANT.format(expires) + "\"}}");
        }

        private void token(HttpExchange exchange) throws IOException {
            Grant challenge = challenges.remove(String.valueOf(str(body(exchange), "nonce")));
            if (challenge == null || challenge.expiresAt() < System.currentTimeMillis()) {
                reply(exchange, 400, error("public-device-access-challenge-expired"));
                return;
            }
            String accessToken = secret(32);
            Instant expires = Instant.now().plusSeconds(600);
            tokens.put(accessToken, new Grant(challenge.accountId(), challenge.deviceId(), expires.toEpochMilli()));
            System.out.println("device access: " + challenge.deviceId() + " of " + challenge.accountId());
            reply(exchange, 200, "{\"schemaVersion\":1,\"grant\":{\"accountId\":\"" + challenge.accountId() + "\",\"deviceId\":"
                + quote(challenge.deviceId()) + ",\"accessToken\":\"" + accessToken + "\",\"expiresAt\":\"" + INSTANT.format(expires) + "\"}}");
        }

        private String secret(int bytes) {
            byte[] b = new byte[bytes];
            random.nextBytes(b);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        }
    }

    private String loginDeviceList(String phone, Device current) {
        Long until = verifiedUntil.get(current.deviceId);
        StringBuilder out = new StringBuilder("{\"schemaVersion\":1,\"accountId\":\"" + accountIdOf(phone) + "\",\"generatedAt\":\""
            + INSTANT.format(Instant.now()) + "\",\"currentDeviceId\":" + quote(current.deviceId) + ",\"verification\":{\"verifiedUntil\":"
            + (until != null && until > System.currentTimeMillis() ? "\"" + INSTANT.format(Instant.ofEpochMilli(until)) + "\"" : "null")
            + "},\"devices\":[");
        String sep = "";
        for (Device d : devices.values()) {
            if (!d.phone.equals(phone) || d.revokedAt != null) continue;
            out.append(sep).append("{\"deviceId\":").append(quote(d.deviceId)).append(",\"displayName\":").append(quote(d.displayName))
                .append(",\"kind\":").append(quote(d.kind)).append(",\"platform\":").append(quote(d.platform))
                .append(",\"osVersion\":").append(quote(d.osVersion)).append(",\"appVersion\":").append(quote(d.appVersion))
                .append(",\"online\":").append(d == current).append(",\"lastActiveAt\":").append(quote(d.lastActiveAt))
                .append(",\"claimedAt\":\"").append(d.claimedAt).append("\",\"current\":").append(d == current)
                .append(",\"hostDeviceId\":null,\"hostBound\":false}");
            sep = ",";
        }
        return out.append("]}").toString();
    }

    private void loginDevices(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        Device current = phone == null ? null : requireDevice(exchange, phone);
        if (current != null) reply(exchange, 200, loginDeviceList(phone, current));
    }

    /** A verification code to the account's phone (printed here); a number that is given must be the account's. */
    private void verificationSend(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        Device current = phone == null ? null : requireDevice(exchange, phone);
        if (current == null) return;
        String given = str(body(exchange), "phoneNumber");
        if (given != null && !given.equals(phone)) { reply(exchange, 400, error("login-device-phone-mismatch")); return; }
        String code = String.format("%06d", random.nextInt(1_000_000));
        loginCodes.put(current.deviceId, new LoginCode(code, System.currentTimeMillis() + 300_000L, 5));
        System.out.println("login device code for " + phone + ": " + code);
        String masked = phone.substring(0, 6) + "****" + phone.substring(phone.length() - 4);
        reply(exchange, 200, "{\"schemaVersion\":1,\"maskedPhone\":\"" + masked + "\",\"resendAfterSeconds\":60,\"codeTtlSeconds\":300}");
    }

    /** The right code verifies this device for ten minutes; a wrong one uses up an attempt. */
    private void verificationConfirm(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        Device current = phone == null ? null : requireDevice(exchange, phone);
        if (current == null) return;
        String code = str(body(exchange), "code");
        LoginCode pending = loginCodes.get(current.deviceId);
        if (pending == null || pending.expiresAt() < System.currentTimeMillis() || pending.attemptsLeft() <= 0) {
            reply(exchange, 400, error("login-device-verification-expired"));
            return;
        }
        if (!pending.code().equals(code)) {
            loginCodes.put(current.deviceId, new LoginCode(pending.code(), pending.expiresAt(), pending.attemptsLeft() - 1));
            reply(exchange, 400, "{\"schemaVersion\":1,\"error\":{\"code\":\"login-device-verification-rejected\",\"attemptsLeft\":"
                + (pending.attemptsLeft() - 1) + "}}");
            return;
        }
        loginCodes.remove(current.deviceId);
        long until = System.currentTimeMillis() + 600_000L;
        verifiedUntil.put(current.deviceId, until);
        reply(exchange, 200, "{\"schemaVersion\":1,\"verifiedUntil\":\"" + INSTANT.format(Instant.ofEpochMilli(until)) + "\"}");
    }

    private boolean verified(Device device) {
        Long until = verifiedUntil.get(device.deviceId);
        return until != null && until > System.currentTimeMillis();
    }

    /** Removes another device of the account, once this one is verified; a removed device is gone from the lists. */
    private void loginDeviceRemove(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        Device current = phone == null ? null : requireDevice(exchange, phone);
        if (current == null) return;
        Device target = devices.get(String.valueOf(str(body(exchange), "deviceId")));
        if (!verified(current)) { reply(exchange, 403, error("login-device-verification-required")); return; }
        if (target == current) { reply(exchange, 400, error("login-device-self-removal")); return; }
        if (target == null || !target.phone.equals(phone) || target.revokedAt != null) {
            reply(exchange, 404, error("login-device-unavailable"));
            return;
        }
        target.revokedAt = INSTANT.format(Instant.now());
        target.removedBy = current.displayName;
        reply(exchange, 200, "{\"schemaVersion\":1,\"removedDeviceIds\":[" + quote(target.deviceId) + "],\"loginDevices\":"
            + loginDeviceList(phone, current) + "}");
    }

    private void dataRights(HttpExchange exchange) throws IOException {
        if (requireAccount(exchange) == null) return;
        String issuer = "http://" + exchange.getLocalAddress().getHostString() + ":" + port() + "/oidc";
        reply(exchange, 200, "{\"schemaVersion\":1,\"correction\":{\"accountProfileAuthority\":\"oidc-provider\",\"providerIssuer\":\""
            + issuer + "\",\"codowDeviceNamesEditableLocally\":true},\"deletion\":{\"supported\":true,\"state\":\"available\","
            + "\"minimumSecurityDelayHours\":24},\"retention\":{\"securityEventMetadataDays\":180,\"remoteSessionRecording\":false}}");
    }

    private static String deletionJson(Deletion d) {
        boolean open = d.state().equals("scheduled");
        return "{\"schemaVersion\":1,\"requestId\":\"" + d.requestId() + "\",\"state\":\"" + d.state() + "\",\"requestedAt\":\""
            + d.requestedAt() + "\",\"executeAfter\":\"" + d.executeAfter() + "\",\"cancellable\":" + open
            + ",\"completedAt\":null,\"lastFailureCode\":null}";
    }

    /**
     * A deletion runs 24 hours after it is asked for, and only from a device that passed the SMS verification;
     * otherwise the account must authenticate again (as the error envelope of the lane it came by).
     */
    private void deletionRequest(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        boolean deviceLane = exchange.getRequestHeaders().containsKey("X-Codow-Device-Id");
        Device device = deviceLane ? requireDevice(exchange, phone) : null;
        if (deviceLane && device == null) return;
        if (!"DELETE".equals(str(body(exchange), "confirmation"))) {
            reply(exchange, 400, error("account-deletion-confirmation-required"));
            return;
        }
        if (device == null || !verified(device)) {
            String code = "account-deletion-reauthentication-required";
            reply(exchange, 403, deviceLane ? error(code) : "{\"error\":\"" + code + "\"}");
            return;
        }
        Instant now = Instant.now();
        Deletion deletion = new Deletion("delete_" + token(16), "scheduled", INSTANT.format(now), INSTANT.format(now.plusSeconds(86_400)));
        deletions.put(phone, deletion);
        reply(exchange, 201, deletionJson(deletion));
    }

    private void deletionCancel(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        Deletion deletion = deletions.get(phone);
        if (deletion == null || !deletion.requestId().equals(str(body(exchange), "requestId")) || !deletion.state().equals("scheduled")) {
            reply(exchange, 404, "{\"error\":\"account-deletion-not-found\"}");
            return;
        }
        Deletion cancelled = new Deletion(deletion.requestId(), "cancelled", deletion.requestedAt(), deletion.executeAfter());
        deletions.put(phone, cancelled);
        reply(exchange, 200, deletionJson(cancelled));
    }

    private void deletionStatus(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        Deletion deletion = deletions.get(phone);
        reply(exchange, 200, "{\"schemaVersion\":1,\"request\":" + (deletion == null ? "null" : deletionJson(deletion)) + "}");
    }

    private static String party(String id, String name, String kind, String platform, boolean removed) {
        return "{\"deviceId\":" + quote(id) + ",\"displayName\":" + quote(name) + ",\"kind\":\"" + kind + "\",\"platform\":\""
            + platform + "\",\"removed\":" + removed + "}";
    }

    /**
     * The account's records of the last 7 days (the free plan's window, a guess), newest first, for the host and
     * controller the query names, 'limit' at a time; the cursor is the offset of the next page.
     */
    private void connectionRecords(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null || requireDevice(exchange, phone) == null) return;
        Map<String, String> query = form(String.valueOf(exchange.getRequestURI().getRawQuery()));
        Instant since = Instant.now().minusSeconds(7 * 86_400L);
        java.util.List<Record> matching = records.stream()
            .filter(r -> r.phone().equals(phone) && r.startedAt().isAfter(since))
            .filter(r -> query.get("host") == null || r.hostId().equals(query.get("host")))
            .filter(r -> query.get("controller") == null || r.controllerId().equals(query.get("controller")))
            .sorted(java.util.Comparator.comparing(Record::startedAt).reversed()).toList();
        int limit = Integer.parseInt(query.getOrDefault("limit", "50"));
        int offset = query.get("before") == null ? 0 : Integer.parseInt(query.get("before").substring(6));
        StringBuilder out = new StringBuilder();
        for (Record r : matching.subList(Math.min(offset, matching.size()), Math.min(offset + limit, matching.size()))) {
            Device controller = devices.get(r.controllerId());
            out.append(out.length() == 0 ? "" : ",").append("{\"recordId\":\"").append(r.recordId()).append("\",\"kind\":\"remote\",")
                .append("\"result\":\"connected\",\"host\":").append(party(r.hostId(), r.hostName(), "desktop", "windows", false))
                .append(",\"controller\":").append(party(r.controllerId(), r.controllerName(), "phone", "android",
                    controller != null && controller.revokedAt != null))
                .append(",\"startedAt\":\"").append(INSTANT.format(r.startedAt())).append("\",\"endedAt\":\"")
                .append(INSTANT.format(r.startedAt().plusSeconds(r.seconds()))).append("\",\"durationSeconds\":").append(r.seconds())
                .append(",\"ongoing\":false,\"relayed\":").append(r.relayed()).append(",\"endReason\":\"controller-ended\"}");
        }
        String next = offset + limit < matching.size() ? "\"cursor" + String.format("%04d", offset + limit) + "\"" : "null";
        reply(exchange, 200, "{\"schemaVersion\":1,\"generatedAt\":\"" + INSTANT.format(Instant.now()) + "\",\"planTier\":\"free\","
            + "\"visibleDays\":7,\"records\":[" + out + "],\"nextCursor\":" + next + "}");
    }

    private static String receipt(String requestId, String updatedAt) {
        return "{\"schemaVersion\":1,\"receipt\":{\"schemaVersion\":1,\"requestId\":\"" + requestId
            + "\",\"status\":\"accepted\",\"retryable\":false,\"updatedAt\":\"" + updatedAt + "\"}}";
    }

    /** Stores a feedback (once per request id) and answers its receipt; an empty text or unknown kind is refused. */
    private void productFeedback(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        String json = body(exchange);
        String requestId = str(json, "requestId");
        String details = str(json, "details");
        String kind = str(json, "kind");
        if (requestId == null || details == null || details.isBlank() || details.length() > 4000
            || !java.util.Set.of("suggestion", "problem").contains(kind)) {
            reply(exchange, 400, error("invalid-product-feedback-request"));
            return;
        }
        Feedback stored = feedback.computeIfAbsent(requestId, id -> new Feedback(phone, kind, details, INSTANT.format(Instant.now())));
        if (!stored.phone().equals(phone) || !stored.body().equals(details)) {
            reply(exchange, 409, error("product-feedback-request-conflict"));
            return;
        }
        reply(exchange, 200, receipt(requestId, stored.updatedAt()));
    }

    private void productFeedbackResult(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        String requestId = String.valueOf(str(body(exchange), "requestId"));
        Feedback stored = feedback.get(requestId);
        reply(exchange, 200, stored == null || !stored.phone().equals(phone)
            ? "{\"schemaVersion\":1,\"receipt\":null}" : receipt(requestId, stored.updatedAt()));
    }

    // ---- Host binding: pairing a PC by the nine-digit code it shows ----
    // The host (LanHost, given this server's URL) opens an offer with its identity and shows the code. The app
    // resolves the code, redeems the offer for its account and polls the redemption until the host decides; an
    // approved host joins the account's devices (the directory). The host's side (POST /v1/account/host-binding-offers,
    // GET …/{bindingId}, POST …/{bindingId}/decision, with the host token as bearer) is a guess: the app never calls it.
    // The redemption's signature is not checked.

    private static final long BINDING_LIFETIME_MS = 300_000L;

    private static final class Binding {
        final String bindingId, code, hostToken, hostIdentity;
        final Instant createdAt, expiresAt;
        volatile String phone, controllerDeviceId, controllerName, state = "open";
        Binding(String bindingId, String code, String hostToken, String hostIdentity, Instant createdAt) {
            this.bindingId = bindingId; this.code = code; this.hostToken = hostToken; this.hostIdentity = hostIdentity;
            this.createdAt = createdAt; this.expiresAt = createdAt.plusMillis(BINDING_LIFETIME_MS);
        }
        boolean expired() { return !expiresAt.isAfter(Instant.now()); }
    }

    private final Map<String, Binding> bindings = new ConcurrentHashMap<>();

    /** The host's side: open an offer (POST), read its redemption (GET /{id}), decide it (POST /{id}/decision). */
    private void hostBindingOffers(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().split("/");
        String json = body(exchange);
        if (parts.length == 4) {
            String identity = object(json, "hostIdentity");
            if (identity == null || str(identity, "deviceId") == null) { reply(exchange, 400, "{\"error\":\"invalid-host-binding-offer\"}"); return; }
            Instant now = Instant.now().truncatedTo(java.time.temporal.ChronoUnit.MILLIS);
            Binding b = new Binding("binding_" + token(18), String.format("%09d", random.nextInt(1_000_000_000)), token(24), identity, now);
            bindings.put(b.bindingId, b);
            System.out.println("host binding code for " + str(identity, "displayName") + ": " + b.code);
            reply(exchange, 201, "{\"schemaVersion\":1,\"bindingId\":\"" + b.bindingId + "\",\"bindingCode\":\"" + b.code
                + "\",\"hostToken\":\"" + b.hostToken + "\",\"expiresAt\":\"" + INSTANT.format(b.expiresAt) + "\"}");
            return;
        }
        Binding b = bindings.get(parts[4]);
        String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
        if (b == null || !auth.equals("Bearer " + b.hostToken)) { reply(exchange, 404, "{\"error\":\"host-binding-not-found\"}"); return; }
        if (parts.length == 6 && b.state.equals("pending")) {
            b.state = "approve".equals(str(json, "decision")) ? "approved" : "rejected";
            if (b.state.equals("approved")) {
                String id = b.hostIdentity;
                devices.put(str(id, "deviceId"), new Device(b.phone, str(id, "deviceId"), str(id, "displayName"), str(id, "platform"),
                    "desktop", null, str(id, "appVersion"), "[\"host\"]", str(id, "publicKeySpkiBase64"),
                    str(id, "publicKeyFingerprintSha256"), INSTANT.format(Instant.now())));
            }
            System.out.println("host binding " + b.bindingId + " " + b.state);
        }
        reply(exchange, 200, "{\"state\":\"" + (b.expired() && b.state.equals("open") ? "expired" : b.state)
            + "\",\"controllerDeviceId\":" + quote(b.controllerDeviceId) + ",\"controllerName\":" + quote(b.controllerName) + "}");
    }

    /** The app's code: the open, unexpired offer that carries it. */
    private void hostBindingResolve(HttpExchange exchange) throws IOException {
        if (requireAccount(exchange) == null) return;
        String code = String.valueOf(str(body(exchange), "bindingCode"));
        Binding b = bindings.values().stream().filter(x -> x.code.equals(code) && x.state.equals("open") && !x.expired())
            .findFirst().orElse(null);
        // Guess: the code the service does not know answers this error.
        if (b == null) { reply(exchange, 404, "{\"error\":\"host-binding-code-invalid\"}"); return; }
        reply(exchange, 200, "{\"schemaVersion\":1,\"offer\":{\"schemaVersion\":1,\"service\":\"codow-host-binding\",\"bindingId\":\""
            + b.bindingId + "\",\"bindingCode\":\"" + b.code + "\",\"hostIdentity\":" + b.hostIdentity + ",\"createdAt\":\""
            + INSTANT.format(b.createdAt) + "\",\"expiresAt\":\"" + INSTANT.format(b.expiresAt) + "\"}}");
    }

    /** The app's redemption (POST) for its account, and its state (GET /{bindingId}/controllers/{deviceId}). */
    private void hostBindingRedemptions(HttpExchange exchange) throws IOException {
        String phone = requireAccount(exchange);
        if (phone == null) return;
        String[] parts = exchange.getRequestURI().getPath().split("/");
        if (parts.length == 7) {
            Binding b = bindings.get(parts[4]);
            if (b == null || !phone.equals(b.phone) || !parts[6].equals(b.controllerDeviceId)) {
                reply(exchange, 404, "{\"error\":\"host-binding-not-found\"}");
                return;
            }
            reply(exchange, 200, "{\"schemaVersion\":1,\"result\":{\"state\":\"" + b.state + "\"}}");
            return;
        }
        String json = body(exchange);
        Binding b = bindings.get(String.valueOf(str(json, "bindingId")));
        String refused = b == null || !b.state.equals("open") || b.expired() ? "host-binding-offer-expired"
            : !b.code.equals(str(json, "bindingCode")) ? "host-binding-code-invalid"
            : !accountIdOf(phone).equals(str(json, "accountId")) ? "host-binding-account-mismatch"
            : !String.valueOf(str(b.hostIdentity, "deviceId")).equals(str(json, "hostDeviceId")) ? "host-binding-host-mismatch" : null;
        if (refused != null) { reply(exchange, 409, "{\"error\":\"" + refused + "\"}"); return; }
        b.phone = phone;
        b.controllerDeviceId = str(json, "controllerDeviceId");
        String controller = object(json, "controllerIdentity");
        b.controllerName = controller == null ? null : str(controller, "displayName");
        b.state = "pending";
        System.out.println("host binding " + b.bindingId + ": " + b.controllerName + " asks to pair");
        reply(exchange, 200, "{\"schemaVersion\":1,\"result\":{\"state\":\"pending\"}}");
    }

    /** The object that [key] holds in [json], as its text (strings in it must hold no braces); null when absent. */
    private static String object(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\\{").matcher(json);
        if (!m.find()) return null;
        int depth = 0;
        for (int i = m.end() - 1; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '{') depth++;
            if (c == '}' && --depth == 0) return json.substring(m.end() - 1, i + 1);
        }
        return null;
    }

    private static String error(String code) {
        return "{\"schemaVersion\":1,\"error\":{\"code\":\"" + code + "\"}}";
    }

    /** The first string value of [key] in [json], unescaped; null when there is none. */
    private static String str(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) return null;
        StringBuilder out = new StringBuilder();
        String raw = m.group(1);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c != '\\') { out.append(c); continue; }
            char e = raw.charAt(++i);
            switch (e) {
                case 'n' -> out.append('\n');
                case 'r' -> out.append('\r');
                case 't' -> out.append('\t');
                case 'u' -> { out.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16)); i += 4; }
                default -> out.append(e);
            }
        }
        return out.toString();
    }

    private static String quote(String value) {
        if (value == null) return "null";
        StringBuilder out = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') out.append('\\').append(c);
            else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
            else out.append(c);
        }
        return out.append('"').toString();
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
        return accountIdOf(phone);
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
