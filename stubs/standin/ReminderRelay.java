package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the reminder relay (not the real service, and no push service): the /v1/reminders routes that the
 * app's reminder code calls (encryption key and directory, push registration, delivery preference, inbox,
 * acknowledgement, program delivery check), for the bearer tokens of the device access (AccountServer.DeviceAccess). A desktop's reminder comes from this stand-in's own
 * input ({@link #send}, or a line on standard input when run alone): it is sealed end to end for each phone of the
 * account that registered an encryption key (X25519 of the JDK's SunEC, HKDF-SHA256, AES-256-GCM, as the phone opens
 * it) and waits in
 * that phone's inbox until acknowledged. In standin.Services the device access is the account stand-in's (the phones
 * of the accounts that sign in there); run alone, or mounted with an account id, it has its own, which binds every
 * device to that one account. No push is sent: the phone's background sync fetches the inbox.
 * Run alone: {@code javac -d target/standin stubs/standin/*.java && java -cp target/standin standin.ReminderRelay 8084
 * account_xxxxxxxx [desktopDeviceId]}; or mount it with {@code new ReminderRelay(server, deviceAccess, desktopDeviceId)}.
 */
public final class ReminderRelay {
    private static final String INFO = "CODOW-REMINDER-V1";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final AccountServer.DeviceAccess access;
    private final String desktopDeviceId;
    private final HttpServer server;
    /** Per device: its registered encryption key (the registration's JSON and its SPKI), push registration, delivery. */
    private final Map<String, String> registrations = new LinkedHashMap<>();
    private final Map<String, String> publicKeys = new HashMap<>();
    private final Map<String, String> pushRegistrations = new HashMap<>();
    private final Map<String, Boolean> delivery = new HashMap<>();
    /** Per device: the envelopes waiting in its inbox, by id, as JSON. */
    private final Map<String, Map<String, String>> inboxes = new HashMap<>();

    /** Mounts the relay on [server], for the devices that have [access]. */
    public ReminderRelay(HttpServer server, AccountServer.DeviceAccess access, String desktopDeviceId) {
        this.access = access;
        this.desktopDeviceId = desktopDeviceId;
        this.server = server;
        server.createContext("/v1/reminders/", exchange -> handle(exchange, this::reminders));
    }

    /** Mounts the relay on [server] with its own device access, which gives every device to [accountId]. */
    public ReminderRelay(HttpServer server, String accountId, String desktopDeviceId) {
        this(server, new AccountServer.DeviceAccess(server, device -> accountId), desktopDeviceId);
    }

    /** Runs alone on 127.0.0.1:[port] (0 picks a free port), with its own device access. */
    public ReminderRelay(int port, String accountId, String desktopDeviceId) throws IOException {
        this(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0), accountId, desktopDeviceId);
        server.start();
    }

    public int port() { return server.getAddress().getPort(); }

    public void stop() { server.stop(0); }

    /** The phones whose encryption key is registered. */
    public synchronized List<String> registeredDevices() { return new ArrayList<>(registrations.keySet()); }

    /** Whether [deviceId] registered a push token and turned delivery on. */
    public synchronized boolean deliversTo(String deviceId) {
        return pushRegistrations.containsKey(deviceId) && Boolean.TRUE.equals(delivery.get(deviceId));
    }

    /** Drops [deviceId]'s encryption key, push registration and delivery, as a relay that lost its state would. */
    public synchronized void forget(String deviceId) {
        registrations.remove(deviceId);
        publicKeys.remove(deviceId);
        pushRegistrations.remove(deviceId);
        delivery.remove(deviceId);
    }

    /** The envelopes waiting for [deviceId]. */
    public synchronized int waiting(String deviceId) { return inboxes.getOrDefault(deviceId, Map.of()).size(); }

    /**
     * The desktop's program reminder: [programId] ("codex" or "claude-code") reports [title] (for Claude Code one of
     * the fixed statuses such as "task-completed"), sealed for every registered phone. Returns how many were sealed.
     */
    public synchronized int send(String programId, String kind, String title, String body) throws GeneralSecurityException {
        Instant now = Instant.now().truncatedTo(ChronoUnit.MILLIS);
        String event = "{\"schemaVersion\":1,\"kind\":" + quoted(kind) + ",\"eventId\":\"event_" + id(12)
            + "\",\"programId\":" + quoted(programId) + ",\"policyRevision\":\"policy_0001\",\"title\":" + quoted(title)
            + ",\"body\":" + (body == null ? "null" : quoted(body)) + ",\"occurredAt\":\"" + now + "\"}";
        int sealed = 0;
        for (Map.Entry<String, String> device : publicKeys.entrySet()) {
            String envelope = seal(device.getKey(), device.getValue(), "program_" + programId.replace('-', '_'), event, now);
            String envelopeId = field(envelope, "envelopeId");
            inboxes.computeIfAbsent(device.getKey(), d -> new LinkedHashMap<>()).put(envelopeId, envelope);
            sealed++;
        }
        return sealed;
    }

    private interface Route { Reply answer(HttpExchange exchange, String body) throws Exception; }

    private record Reply(int status, String json) {}

    private void handle(HttpExchange exchange, Route route) throws IOException {
        Reply reply;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) { reply = route.answer(exchange, body); }
        } catch (Exception e) {
            reply = new Reply(400, "{\"schemaVersion\":1,\"error\":{\"code\":\"invalid-request\"}}");
        }
        byte[] bytes = reply.json() == null ? new byte[0] : reply.json().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(reply.status(), bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
        exchange.close();
    }

    private Reply reminders(HttpExchange exchange, String body) throws GeneralSecurityException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
        AccountServer.DeviceAccess.Grant grant = access.grant(token);
        String deviceId = grant == null ? null : grant.deviceId();
        if (deviceId == null) return error(401, "public-signal-auth-required");
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        switch (route) {
            case "PUT /v1/reminders/encryption-key": {
                String registration = object(body, "registration");
                if (registration == null || !deviceId.equals(field(registration, "deviceId"))) return error(400, "invalid-reminder-encryption-key-request");
                KeyFactory.getInstance("X25519", "SunEC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(field(registration, "publicKeySpkiBase64"))));
                registrations.put(deviceId, registration);
                publicKeys.put(deviceId, field(registration, "publicKeySpkiBase64"));
                return new Reply(200, "{\"schemaVersion\":1,\"registration\":" + registration + "}");
            }
            case "GET /v1/reminders/encryption-keys":
                return new Reply(200, "{\"schemaVersion\":1,\"directory\":{\"schemaVersion\":1,\"generatedAt\":\"" + Instant.now()
                    + "\",\"devices\":[" + String.join(",", registrations.values()) + "]}}");
            case "PUT /v1/reminders/push-registration": {
                String registration = object(body, "registration");
                if (registration == null || !deviceId.equals(field(registration, "deviceId"))) return error(400, "invalid-reminder-push-registration-request");
                pushRegistrations.put(deviceId, registration);
                return new Reply(200, "{\"schemaVersion\":1,\"registration\":" + registration + "}");
            }
            case "DELETE /v1/reminders/push-registration":
                pushRegistrations.remove(deviceId);
                return new Reply(204, null);
            case "POST /v1/reminders/delivery-preference":
                delivery.put(deviceId, body.matches("(?s).*\"enabled\"\\s*:\\s*true.*"));
                return new Reply(204, null);
            case "GET /v1/reminders/notifications":
                return new Reply(200, "{\"schemaVersion\":1,\"envelopes\":["
                    + String.join(",", inboxes.getOrDefault(deviceId, Map.of()).values()) + "]}");
            case "POST /v1/reminders/notifications/ack": {
                Map<String, String> inbox = inboxes.getOrDefault(deviceId, new HashMap<>());
                int acknowledged = 0;
                Matcher ids = Pattern.compile("\"(envelope_[A-Za-z0-9_-]+)\"").matcher(body);
                while (ids.find()) if (inbox.remove(ids.group(1)) != null) acknowledged++;
                return new Reply(200, "{\"schemaVersion\":1,\"acknowledged\":" + acknowledged + "}");
            }
            case "POST /v1/reminders/program-delivery-check": {
                String envelopeId = field(body, "envelopeId");
                boolean allowed = envelopeId != null && inboxes.getOrDefault(deviceId, Map.of()).containsKey(envelopeId)
                    && Boolean.TRUE.equals(delivery.get(deviceId));
                return new Reply(200, "{\"schemaVersion\":1,\"allowed\":" + allowed + "}");
            }
            default:
                return error(404, "not-found");
        }
    }

    /** Seals [plaintext] for [deviceId]'s key the way ReminderCrypto opens it, as a relay envelope's JSON. */
    private String seal(String deviceId, String spkiBase64, String channelId, String plaintext, Instant now) throws GeneralSecurityException {
        Base64.Encoder base64 = Base64.getEncoder();
        PublicKey target = KeyFactory.getInstance("X25519", "SunEC").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(spkiBase64)));
        KeyPair ephemeral = KeyPairGenerator.getInstance("X25519", "SunEC").generateKeyPair();
        KeyAgreement agreement = KeyAgreement.getInstance("X25519", "SunEC");
        agreement.init(ephemeral.getPrivate());
        agreement.doPhase(target, true);
        byte[] nonce = new byte[12];
        RANDOM.nextBytes(nonce);
        String envelopeId = "envelope_" + id(20);
        String expires = now.plus(1, ChronoUnit.DAYS).toString();
        byte[] key = hkdf(agreement.generateSecret(), nonce, String.join("\u0000", INFO, desktopDeviceId, deviceId).getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, nonce));
        cipher.updateAAD(String.join("\u0000", INFO, envelopeId, desktopDeviceId, deviceId, channelId, now.toString(), expires)
            .getBytes(StandardCharsets.UTF_8));
        byte[] ciphertext = cipher.doFinal(plaintext.getBytes(StandardCharsets.UTF_8));
        return "{\"schemaVersion\":1,\"envelopeId\":\"" + envelopeId + "\",\"sourceDeviceId\":\"" + desktopDeviceId
            + "\",\"targetDeviceId\":\"" + deviceId + "\",\"channelId\":\"" + channelId + "\",\"ciphertextBase64\":\""
            + base64.encodeToString(ciphertext) + "\",\"ephemeralPublicKeySpkiBase64\":\""
            + base64.encodeToString(ephemeral.getPublic().getEncoded()) + "\",\"nonceBase64\":\"" + base64.encodeToString(nonce)
            + "\",\"createdAt\":\"" + now + "\",\"expiresAt\":\"" + expires + "\",\"idempotencyKey\":\"idem_" + id(16) + "\"}";
    }

    private static byte[] hkdf(byte[] secret, byte[] salt, byte[] info) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(secret);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    /** The first string value of [name] in [json], or null. */
    private static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** The JSON object that is the value of [name] in [json] (no strings in it hold braces), or null. */
    private static String object(String json, String name) {
        int key = json.indexOf("\"" + name + "\"");
        int start = key < 0 ? -1 : json.indexOf('{', key);
        if (start < 0) return null;
        int depth = 0;
        for (int i = start; i < json.length(); i++) {
            if (json.charAt(i) == '{') depth++;
            if (json.charAt(i) == '}' && --depth == 0) return json.substring(start, i + 1);
        }
        return null;
    }

    private static String quoted(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
    }

    private static String id(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < length; i++) out.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return out.toString();
    }

    private static Reply error(int status, String code) {
        return new Reply(status, "{\"schemaVersion\":1,\"error\":{\"code\":\"" + code + "\"}}");
    }

    /** Each line typed on [input] is a Codex reminder with that title, sent to every registered phone, until it ends. */
    public void sendTypedReminders(java.io.InputStream input) throws IOException, GeneralSecurityException {
        BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank()) continue;
            System.out.println("reminder sealed for " + send("codex", "task-completed", line.strip(), null) + " phone(s)");
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8084;
        if (args.length < 2) throw new IllegalArgumentException("usage: ReminderRelay <port> <accountId> [desktopDeviceId]");
        ReminderRelay relay = new ReminderRelay(port, args[1], args.length > 2 ? args[2] : "device_standin01");
        System.out.println("reminder relay stand-in on http://127.0.0.1:" + relay.port() + "/ for " + args[1]
            + "; type a line to send it as a reminder");
        relay.sendTypedReminders(System.in);
    }
}
