package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the remote host's LAN side (not the real host agent on the PC): it announces itself for the app's LAN
 * discovery (signed announcements on the multicast group, answers to "ARC_DISCOVERY_PROBE_V1:" probes), grants LAN
 * sessions at POST /v1/remote/session (X25519 key agreement, AES-256-GCM session token, Ed25519-signed grant) and
 * opens the framed secure channel at POST /v1/remote/channel. Inside the channel it takes the input routes
 * (/v1/remote/input/...) by printing each input, and session release; it has no screen to capture, so other routes
 * answer 404. It keeps no pairing record, so a session request's controller signature is not checked.
 * Run: {@code java stubs/standin/LanHost.java device_standin01 "书房电脑" [discoveryPort 43126] [group 239.255.43.126]
 * [httpPort 0]}.
 */
public final class LanHost {
    private static final String PROBE_PREFIX = "ARC_DISCOVERY_PROBE_V1:";
    private static final String CHANNEL_MEDIA_TYPE = "application/vnd.codow.lan-channel.v1";
    private static final List<String> CAPABILITIES = List.of("visual.view", "input.control", "clipboard.write");
    private static final DateTimeFormatter INSTANT = new DateTimeFormatterBuilder().appendInstant(3).toFormatter();

    private final String deviceId;
    private final String displayName;
    private final InetAddress group;
    private final SecureRandom random = new SecureRandom();
    private final Provider signatures;
    private final KeyPair identity;
    private final String createdAt = INSTANT.format(Instant.now());
    private final DatagramSocket probeSocket;
    private final MulticastSocket announceSocket;
    private final HttpServer http;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private volatile boolean running = true;

    private static final class Grant {
        final byte[] c2sKey;
        final byte[] s2cKey;
        final Instant expiresAt;
        long lastSequence;
        Grant(byte[] c2sKey, byte[] s2cKey, Instant expiresAt) {
            this.c2sKey = c2sKey; this.s2cKey = s2cKey; this.expiresAt = expiresAt;
        }
    }

    public LanHost(String deviceId, String displayName, int discoveryPort, String group, int httpPort) throws Exception {
        this.deviceId = deviceId;
        this.displayName = displayName;
        this.group = InetAddress.getByName(group);
        signatures = provider("Ed25519", "Signature", "KeyPairGenerator");
        identity = KeyPairGenerator.getInstance("Ed25519", signatures).generateKeyPair();
        http = HttpServer.create(new InetSocketAddress(httpPort), 0);
        http.createContext("/v1/remote/session", this::openSession);
        http.createContext("/v1/remote/channel", this::channel);
        http.start();
        probeSocket = new DatagramSocket(null);
        probeSocket.setReuseAddress(true);
        probeSocket.bind(new InetSocketAddress(discoveryPort));
        announceSocket = new MulticastSocket();
        new Thread(this::answerProbes, "lan-host-probes").start();
        new Thread(this::announce, "lan-host-announce").start();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int discoveryPort() { return probeSocket.getLocalPort(); }

    public void stop() {
        running = false;
        probeSocket.close();
        announceSocket.close();
        http.stop(0);
    }

    // ---- discovery ----

    /** A probe is answered to its sender with an announcement that carries the probe's nonce. */
    private void answerProbes() {
        byte[] buffer = new byte[65507];
        while (running) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                probeSocket.receive(packet);
                String text = new String(packet.getData(), packet.getOffset(), packet.getLength(), StandardCharsets.UTF_8);
                if (!text.startsWith(PROBE_PREFIX)) continue;
                byte[] reply = announcement(text.substring(PROBE_PREFIX.length()));
                probeSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            } catch (IOException e) {
                if (running) System.out.println("probe: " + e.getMessage());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every second, an announcement goes to the group on each interface that can send multicast. */
    private void announce() {
        while (running) {
            try {
                byte[] message = announcement(token(16));
                for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!nic.isUp() || nic.isLoopback() || !nic.supportsMulticast()) continue;
                    try {
                        announceSocket.setNetworkInterface(nic);
                        announceSocket.send(new DatagramPacket(message, message.length, group, discoveryPort()));
                    } catch (IOException e) {
                        if (running) System.out.println("announce on " + nic.getName() + ": " + e.getMessage());
                    }
                }
                Thread.sleep(1000);
            } catch (InterruptedException | SocketException e) {
                return;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The service name, protocol version 1 and the 60 s lifetime are guesses: the app reads none of them. */
    private byte[] announcement(String nonce) throws Exception {
        Instant now = Instant.now();
        Map<String, Object> capabilities = new TreeMap<>();
        for (String flag : List.of("desktop", "pointer", "keyboard", "inputMethod", "deviceTrust")) capabilities.put(flag, true);
        for (String flag : List.of("windows", "physicalKeyboard", "synchronizedText", "closeWindow", "workspace")) capabilities.put(flag, false);
        Map<String, Object> payload = new TreeMap<>();
        payload.put("protocolVersion", 1);
        payload.put("service", "arc-lan-discovery");
        payload.put("identity", identityJson());
        payload.put("remoteControl", new TreeMap<>(Map.of("protocolVersion", 5, "transport", "webrtc", "capabilities", capabilities)));
        payload.put("connection", new TreeMap<>(Map.of("mode", "lan-paired", "remotePort", httpPort())));
        payload.put("pairing", new TreeMap<>(Map.of("available", false, "requiresLocalConfirmation", true, "unattendedAccess", false)));
        payload.put("nonce", nonce);
        payload.put("issuedAt", INSTANT.format(now));
        payload.put("expiresAt", INSTANT.format(now.plusSeconds(60)));
        return signed(payload).getBytes(StandardCharsets.UTF_8);
    }

    private Map<String, Object> identityJson() throws Exception {
        byte[] spki = identity.getPublic().getEncoded();
        Map<String, Object> id = new TreeMap<>();
        id.put("schemaVersion", 1);
        id.put("deviceId", deviceId);
        id.put("displayName", displayName);
        id.put("platform", System.getProperty("os.name").toLowerCase().startsWith("windows") ? "windows" : "linux");
        id.put("appVersion", "stand-in");
        id.put("roles", List.of("host"));
        id.put("publicKeyAlgorithm", "ed25519");
        id.put("publicKeySpkiBase64", Base64.getEncoder().encodeToString(spki));
        id.put("publicKeyFingerprintSha256", base64Url(MessageDigest.getInstance("SHA-256").digest(spki)));
        id.put("createdAt", createdAt);
        id.put("updatedAt", createdAt);
        return id;
    }

    /** {payload, signatureAlgorithm, signatureBase64}: Ed25519 over the payload's sorted-key compact JSON. */
    private String signed(Map<String, Object> payload) throws Exception {
        String claims = json(payload);
        Signature signer = Signature.getInstance("Ed25519", signatures);
        signer.initSign(identity.getPrivate());
        signer.update(claims.getBytes(StandardCharsets.UTF_8));
        return "{\"payload\":" + claims + ",\"signatureAlgorithm\":\"ed25519\",\"signatureBase64\":\""
            + Base64.getEncoder().encodeToString(signer.sign()) + "\"}";
    }

    // ---- session grant ----

    @SuppressWarnings("unchecked")
    private void openSession(HttpExchange exchange) throws IOException {
        try {
            Map<String, Object> request = (Map<String, Object>) new JsonReader(body(exchange)).value();
            Map<String, Object> req = (Map<String, Object>) request.get("payload");
            Instant now = Instant.now();
            if (req == null || !Double.valueOf(2).equals(req.get("protocolVersion"))
                || !"arc-lan-session-request".equals(req.get("service"))) {
                reply(exchange, 400, "application/json", error("lan-session-request"));
                return;
            }
            if (!deviceId.equals(req.get("hostDeviceId"))) { reply(exchange, 404, "application/json", error("host-mismatch")); return; }
            if (!Instant.parse((String) req.get("expiresAt")).isAfter(now)) { reply(exchange, 400, "application/json", error("lan-session-expired")); return; }
            List<String> granted = new ArrayList<>();
            for (Object capability : (List<Object>) req.get("requestedCapabilities")) {
                if (CAPABILITIES.contains(capability) && !granted.contains(capability)) granted.add((String) capability);
            }
            if (granted.isEmpty()) { reply(exchange, 403, "application/json", error("lan-session-capabilities")); return; }
            String controllerId = (String) req.get("controllerDeviceId");
            String controllerNonce = (String) req.get("controllerNonce");
            Provider xdh = provider("X25519", "KeyAgreement", "KeyPairGenerator", "KeyFactory");
            KeyAgreement agreement = KeyAgreement.getInstance("X25519", xdh);
            KeyPair ecdh = KeyPairGenerator.getInstance("X25519", xdh).generateKeyPair();
            agreement.init(ecdh.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("X25519", xdh).generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode((String) req.get("controllerEphemeralPublicKeySpkiBase64")))), true);
            String hostNonce = token(24);
            byte[] keyMaterial = hkdf(agreement.generateSecret(), utf8(controllerNonce + "\0" + hostNonce),
                utf8("ARC-LAN-SESSION-V1\0" + deviceId + "\0" + controllerId));
            String grantId = "grant_" + UUID.randomUUID();
            Instant expiresAt = now.plusSeconds(600);
            String expires = INSTANT.format(expiresAt);
            int port = httpPort();
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyMaterial, "AES"), new GCMParameterSpec(128, iv));
            cipher.updateAAD(utf8(String.join("\0", "ARC-LAN-SESSION-V1", grantId, deviceId, controllerId,
                controllerNonce, hostNonce, Integer.toString(port), expires)));
            byte[] sealed = cipher.doFinal(utf8(token(32)));
            Map<String, Object> encrypted = new TreeMap<>();
            encrypted.put("algorithm", "aes-256-gcm");
            encrypted.put("ivBase64", Base64.getEncoder().encodeToString(iv));
            encrypted.put("ciphertextBase64", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(sealed, sealed.length - 16)));
            encrypted.put("authTagBase64", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(sealed, sealed.length - 16, sealed.length)));
            Map<String, Object> grant = new TreeMap<>();
            grant.put("protocolVersion", 2);
            grant.put("service", "arc-lan-session-grant");
            grant.put("grantId", grantId);
            grant.put("hostDeviceId", deviceId);
            grant.put("controllerDeviceId", controllerId);
            grant.put("grantedCapabilities", granted);
            grant.put("remotePort", port);
            grant.put("controllerNonce", controllerNonce);
            grant.put("hostNonce", hostNonce);
            grant.put("hostEphemeralPublicKeySpkiBase64", Base64.getEncoder().encodeToString(ecdh.getPublic().getEncoded()));
            grant.put("encryptedToken", encrypted);
            grant.put("issuedAt", INSTANT.format(now));
            grant.put("expiresAt", expires);
            grants.values().removeIf(g -> !g.expiresAt.isAfter(now));
            grants.put(grantId, new Grant(channelKey(keyMaterial, grantId, "c2s"), channelKey(keyMaterial, grantId, "s2c"), expiresAt));
            System.out.println("session " + grantId + " for " + controllerId + ": " + granted);
            reply(exchange, 200, "application/json", signed(grant).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            System.out.println("session request refused: " + e);
            reply(exchange, 400, "application/json", error("lan-session-request"));
        }
    }

    // ---- pairing by code (host binding at the account server) ----

    /**
     * Pairing by code: opens a host binding offer with this host's identity at the account server {@code accountOrigin}
     * (AccountServer; a run passes it as {@code -Dstandin.account=http://127.0.0.1:8080}) and returns the nine-digit
     * code that the user types in the app. A thread then approves the app's redemption of
     * it (this stand-in has no screen to ask on), and opens a new offer once one is decided or expires.
     */
    @SuppressWarnings("unchecked")
    public String openHostBinding(String accountOrigin) throws Exception {
        java.net.http.HttpClient client = java.net.http.HttpClient.newHttpClient();
        String offers = accountOrigin.replaceAll("/+$", "") + "/v1/account/host-binding-offers";
        String created = client.send(java.net.http.HttpRequest.newBuilder(java.net.URI.create(offers))
            .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"schemaVersion\":1,\"hostIdentity\":" + json(identityJson()) + "}"))
            .build(), java.net.http.HttpResponse.BodyHandlers.ofString()).body();
        Map<String, Object> offer = (Map<String, Object>) new JsonReader(created).value();
        String code = (String) offer.get("bindingCode");
        java.net.http.HttpRequest.Builder request = java.net.http.HttpRequest.newBuilder(java.net.URI.create(offers + "/" + offer.get("bindingId")))
            .header("Authorization", "Bearer " + offer.get("hostToken"));
        System.out.println("pairing code of " + displayName + ": " + code);
        Thread approver = new Thread(() -> {
            try {
                while (running) {
                    Thread.sleep(1000);
                    Map<String, Object> state = (Map<String, Object>) new JsonReader(client.send(request.copy().GET().build(),
                        java.net.http.HttpResponse.BodyHandlers.ofString()).body()).value();
                    if ("pending".equals(state.get("state"))) {
                        System.out.println("pairing with " + state.get("controllerName") + " (" + state.get("controllerDeviceId") + ") approved");
                        client.send(request.copy().uri(java.net.URI.create(offers + "/" + offer.get("bindingId") + "/decision"))
                            .POST(java.net.http.HttpRequest.BodyPublishers.ofString("{\"decision\":\"approve\"}")).build(),
                            java.net.http.HttpResponse.BodyHandlers.ofString());
                    } else if (!"open".equals(state.get("state"))) {
                        openHostBinding(accountOrigin);
                        return;
                    }
                }
            } catch (Exception e) {
                if (running) System.out.println("pairing: " + e);
            }
        }, "lan-host-binding");
        approver.setDaemon(true);
        approver.start();
        return code;
    }

    // ---- framed secure channel ----

    /**
     * Request frame: version byte 1, 64-bit sequence, AES-GCM (c2s key, IV = 4 zero bytes + sequence, AAD "req") of
     * [header length][{"method","path","contentType"}][body]. The answer echoes the sequence, sealed with the s2c key
     * (AAD "res"), over [meta length][{"status","contentType"}][body].
     */
    @SuppressWarnings("unchecked")
    private void channel(HttpExchange exchange) throws IOException {
        String grantId = exchange.getRequestHeaders().getFirst("X-Codow-Lan-Grant");
        Grant grant = grantId == null ? null : grants.get(grantId);
        if (grant == null || !grant.expiresAt.isAfter(Instant.now())) { reply(exchange, 401, "application/json", error("unauthorized")); return; }
        byte[] frame = exchange.getRequestBody().readAllBytes();
        if (frame.length < 25 || frame[0] != 1) { reply(exchange, 400, "application/json", error("lan-channel-frame")); return; }
        byte[] prefix = java.util.Arrays.copyOf(frame, 9);
        long sequence = ByteBuffer.wrap(prefix, 1, 8).getLong();
        byte[] plain;
        try {
            plain = seal(Cipher.DECRYPT_MODE, grant.c2sKey, prefix, aad("req", prefix, grantId), frame, 9);
        } catch (Exception e) {
            reply(exchange, 401, "application/json", error("lan-channel-auth"));
            return;
        }
        synchronized (grant) {
            if (sequence <= grant.lastSequence) { reply(exchange, 409, "application/json", error("lan-channel-replay")); return; }
            grant.lastSequence = sequence;
        }
        int headerLength = ByteBuffer.wrap(plain, 0, 4).getInt();
        Map<String, Object> header = (Map<String, Object>) new JsonReader(new String(plain, 4, headerLength, StandardCharsets.UTF_8)).value();
        String body = new String(plain, 4 + headerLength, plain.length - 4 - headerLength, StandardCharsets.UTF_8);
        String method = (String) header.get("method");
        String path = (String) header.get("path");
        int status;
        String answer;
        if ("POST".equals(method) && path.startsWith("/v1/remote/input/")) {
            System.out.println("input " + path.substring("/v1/remote/input/".length()) + " " + body);
            status = 200;
            answer = "{\"accepted\":true}";
        } else if ("POST".equals(method) && path.equals("/v1/remote/session/release")) {
            grants.remove(grantId);
            status = 200;
            answer = "{\"released\":true}";
        } else {
            status = 404;
            answer = new String(error("not-served-by-stand-in"), StandardCharsets.UTF_8);
        }
        byte[] meta = utf8("{\"status\":" + status + ",\"contentType\":\"application/json\"}");
        byte[] content = utf8(answer);
        byte[] inner = ByteBuffer.allocate(4 + meta.length + content.length).putInt(meta.length).put(meta).put(content).array();
        byte[] responsePrefix = ByteBuffer.allocate(9).put((byte) 1).putLong(sequence).array();
        try {
            byte[] sealed = seal(Cipher.ENCRYPT_MODE, grant.s2cKey, responsePrefix, aad("res", responsePrefix, grantId), inner, 0);
            reply(exchange, 200, CHANNEL_MEDIA_TYPE, ByteBuffer.allocate(9 + sealed.length).put(responsePrefix).put(sealed).array());
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private static byte[] seal(int mode, byte[] key, byte[] prefix, byte[] aad, byte[] data, int from) throws Exception {
        byte[] iv = new byte[12];
        System.arraycopy(prefix, 1, iv, 4, 8);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, iv));
        cipher.updateAAD(aad);
        return cipher.doFinal(data, from, data.length - from);
    }

    private static byte[] aad(String direction, byte[] prefix, String grantId) {
        byte[] label = utf8("ARC-LAN-CHANNEL-V1\0" + direction + "\0" + grantId + "\0");
        return ByteBuffer.allocate(label.length + prefix.length).put(label).put(prefix).array();
    }

    private static byte[] channelKey(byte[] keyMaterial, String grantId, String direction) throws Exception {
        return hkdf(keyMaterial, utf8(grantId), utf8("ARC-LAN-CHANNEL-V1\0" + direction));
    }

    /** HKDF-SHA256 (extract, then expand to 32 bytes). */
    private static byte[] hkdf(byte[] input, byte[] salt, byte[] info) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(input);
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        mac.update(info);
        mac.update((byte) 1);
        return mac.doFinal();
    }

    // ---- helpers ----

    /** The first installed provider that has every named service for the algorithm (one provider's keys fit its own engines). */
    private static Provider provider(String algorithm, String... services) {
        for (Provider candidate : Security.getProviders()) {
            boolean all = true;
            for (String service : services) all &= candidate.getService(service, algorithm) != null;
            if (all) return candidate;
        }
        throw new IllegalStateException("no provider for " + algorithm);
    }

    private String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return base64Url(b);
    }

    private static String base64Url(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static byte[] utf8(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static byte[] error(String code) { return utf8("{\"error\":{\"code\":\"" + code + "\"}}"); }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    /** Compact JSON with object keys in sorted order (maps given here are TreeMaps), as the app re-serializes to verify. */
    private static String json(Object value) {
        if (value instanceof Map<?, ?> map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> e : new TreeMap<>(map).entrySet()) {
                if (out.length() > 1) out.append(',');
                out.append(json(e.getKey())).append(':').append(json(e.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List<?> list) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : list) {
                if (out.length() > 1) out.append(',');
                out.append(json(item));
            }
            return out.append(']').toString();
        }
        if (value instanceof String s) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : s.toCharArray()) {
                switch (c) {
                    case '"' -> out.append("\\\"");
                    case '\\' -> out.append("\\\\");
                    case '\n' -> out.append("\\n");
                    case '\r' -> out.append("\\r");
                    case '\t' -> out.append("\\t");
                    case '\b' -> out.append("\\b");
                    case '\f' -> out.append("\\f");
                    default -> out.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
                }
            }
            return out.append('"').toString();
        }
        return String.valueOf(value);
    }

    /** Reads JSON text into Map / List / String / Double / Boolean / null. */
    private static final class JsonReader {
        private final String s;
        private int i;

        JsonReader(String s) { this.s = s; }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') { i++; return map; }
                do {
                    skip();
                    String key = (String) value();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("json");
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') { i++; return list; }
                do { list.add(value()); skip(); } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("json");
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder();
                i++;
                while ((c = s.charAt(i++)) != '"') {
                    if (c != '\\') { out.append(c); continue; }
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n' -> out.append('\n');
                        case 'r' -> out.append('\r');
                        case 't' -> out.append('\t');
                        case 'b' -> out.append('\b');
                        case 'f' -> out.append('\f');
                        case 'u' -> { out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; }
                        default -> out.append(c);
                    }
                }
                return out.toString();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) { i += word.length(); return word.equals("null") ? null : Boolean.valueOf(word); }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }

        private void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("json"); }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: java stubs/standin/LanHost.java <deviceId> <displayName> [discoveryPort] [group] [httpPort]");
            return;
        }
        LanHost host = new LanHost(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 43126,
            args.length > 3 ? args[3] : "239.255.43.126", args.length > 4 ? Integer.parseInt(args[4]) : 0);
        System.out.println("LAN host stand-in " + args[0] + " on UDP " + host.discoveryPort() + ", HTTP " + host.httpPort());
        if (System.getProperty("standin.account") != null) host.openHostBinding(System.getProperty("standin.account"));
    }
}
