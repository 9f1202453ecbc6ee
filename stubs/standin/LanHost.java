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
 * (/v1/remote/input/...) by printing each input, session release, capture connect and the WebRTC offer
 * (/v1/remote/webrtc/offer): it answers as the peer of the app's stand-in org.webrtc transport (stubs/org/webrtc: it
 * connects to the TCP endpoint that the offer lists) and sends its screen as the video, 5 frames a second on the
 * offer's first video section: a desktop drawn from its own state, with a clock, a frame counter, the pointer and
 * the input it received, applied as a PC would: the input routes (pointer, pointer-button, wheel, drag, key, text,
 * release-keys, keyboard-heartbeat) or the same commands on the arc-control data channel (acknowledged when asked)
 * move and click the pointer, type text, press keys and combinations (Ctrl+C shows as such) and delete. Other routes
 * answer 404. It keeps no pairing record, so a session request's controller signature is not checked.
 * Given a relay stand-in's URL (RelayServer), it also signs in there as its device and answers the app's public
 * sessions: the key agreement (X25519, HKDF-SHA256; its signals signed with its Ed25519 identity), the sealed offer
 * (AES-256-GCM), which it answers as above, and the close. The relay's device access knows it once it is a device of
 * an account (standin.Services: once paired by code, as its owner's device); until then each sign-in is refused.
 * With the system property standin.loopback=true (off by default) it keeps to this machine's loopback: the session and
 * the channel are served on 127.0.0.1, probes are answered there (on a port of its own), and each announcement goes
 * from 127.0.0.1 to the discovery port on 127.0.0.1 instead of the multicast group, so that the app hears the host
 * at an address that its LAN guard accepts on a machine whose own address is neither private nor link-local.
 * Run: {@code java [-Dstandin.loopback=true] stubs/standin/LanHost.java device_standin01 "书房电脑" [discoveryPort 43126]
 * [group 239.255.43.126] [httpPort 0] [relayUrl]}.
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
    /** Whether the host keeps to loopback (standin.loopback), and the port that its announcements go to. */
    private final boolean loopback = Boolean.getBoolean("standin.loopback");
    private final int announcePort;
    private final HttpServer http;
    private final Map<String, Grant> grants = new ConcurrentHashMap<>();
    private volatile boolean running = true;
    /** What the video shows, and the viewer that gets it (a newer offer replaces the older viewer). */
    private final Screen screen = new Screen();
    private volatile Peer peer;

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
        InetAddress bind = loopback ? InetAddress.getLoopbackAddress() : null;
        http = HttpServer.create(new InetSocketAddress(bind, httpPort), 0);
        http.createContext("/v1/remote/session", this::openSession);
        http.createContext("/v1/remote/channel", this::channel);
        http.start();
        probeSocket = new DatagramSocket(null);
        probeSocket.setReuseAddress(true);
        // On loopback the discovery port stays the app's: a socket bound to 127.0.0.1 there would take the announcements.
        probeSocket.bind(new InetSocketAddress(bind, loopback ? 0 : discoveryPort));
        announcePort = loopback ? discoveryPort : probeSocket.getLocalPort();
        announceSocket = new MulticastSocket();
        new Thread(this::answerProbes, "lan-host-probes").start();
        new Thread(this::announce, "lan-host-announce").start();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    /** The text typed on the host's screen so far (what its window shows). */
    public String screenText() { return screen.text(); }

    /** The keys last pressed together on the host ("Ctrl+C"). */
    public String lastKeys() { return screen.lastKeys(); }

    /** The pointer's last button, wheel or drag event on the host ("left click at 0.50,0.50"). */
    public String pointerEvent() { return screen.pointerEvent(); }

    public int discoveryPort() { return probeSocket.getLocalPort(); }

    public void stop() {
        running = false;
        Peer viewer = peer;
        if (viewer != null) viewer.close();
        probeSocket.close();
        announceSocket.close();
        http.stop(0);
        services.stop();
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

    /** Every second, an announcement goes to the group on each interface that can send multicast (on loopback: to 127.0.0.1). */
    private void announce() {
        while (running) {
            try {
                byte[] message = announcement(token(16));
                if (loopback) {
                    try {
                        announceSocket.send(new DatagramPacket(message, message.length, InetAddress.getLoopbackAddress(), announcePort));
                    } catch (IOException e) {
                        if (running) System.out.println("announce on loopback: " + e.getMessage());
                    }
                } else for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!nic.isUp() || nic.isLoopback() || !nic.supportsMulticast()) continue;
                    try {
                        announceSocket.setNetworkInterface(nic);
                        announceSocket.send(new DatagramPacket(message, message.length, group, announcePort));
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
            screen.apply(path.substring("/v1/remote/input/".length()), body);
            status = 200;
            answer = "{\"accepted\":true}";
        } else if ("POST".equals(method) && path.equals("/v1/remote/webrtc/offer")) {
            Object[] reply = offer(body);
            status = (Integer) reply[0];
            answer = (String) reply[1];
        } else if ("POST".equals(method) && List.of("/v1/remote/sources", "/v1/remote/source-switch/prepare", "/v1/remote/source-switch/finalize").contains(path)) {
            Object[] reply = lanSources(path, grantId, body);
            status = (Integer) reply[0];
            answer = (String) reply[1];
        } else if ("POST".equals(method) && path.equals("/v1/remote/capture/connect")) {
            status = 200;
            answer = "{\"captureSessionId\":\"capture_" + UUID.randomUUID() + "\"}";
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

    // ---- the screen and the WebRTC stand-in's answering side ----

    /** Answers a WebRTC offer: a new viewer replaces the old one and connects to the offer's TCP candidates. */
    @SuppressWarnings("unchecked")
    private Object[] offer(String body) {
        Map<String, Object> request = (Map<String, Object>) new JsonReader(body).value();
        // The picture's profile (quality and maxFps) that the viewer asked for; the stand-in records and prints it.
        // A field that the offer leaves out is the profile's default (quality auto, 15 frames per second).
        if (request.get("profile") instanceof Map<?, ?> asked) {
            Map<String, Object> profile = new TreeMap<>(Map.of("quality", "auto", "maxFps", 15.0));
            profile.putAll((Map<String, Object>) asked);
            streamProfile = profile;
        }
        Peer next;
        try {
            next = new Peer((String) request.get("sdp"));
        } catch (RuntimeException e) {
            return new Object[] {400, new String(error("webrtc-offer-invalid"), StandardCharsets.UTF_8)};
        }
        Peer old = peer;
        peer = next;
        if (old != null) old.close();
        next.connect();
        Map<String, Object> answer = new TreeMap<>();
        answer.put("answer", new TreeMap<>(Map.of("type", "answer", "sdp", next.answerSdp())));
        answer.put("frameBinding", "fresh-mid-v1");
        answer.put("mediaMids", next.videoMids);
        answer.put("activeMediaMid", next.activeMid);
        System.out.println("offer from " + request.get("controllerId") + " for " + request.get("sourceId") + ": video on " + next.activeMid
            + " profile " + streamProfile);
        return new Object[] {200, json(answer)};
    }

    /** The host's screen: a desktop with a window that shows the time, a frame counter and the text typed so far. */
    private final class Screen {
        private long frames;

        /** The pointer (normalized), its last button, wheel or drag event, and the keys held and last pressed. */
        private double pointerX = 0.5, pointerY = 0.5;
        private String pointerEvent = "";
        private final java.util.Set<String> held = new java.util.LinkedHashSet<>();
        private String lastKeys = "";
        /** The text typed into the window since the host started: text input, keys and editor actions edit it. */
        private final StringBuilder text = new StringBuilder();

        /** The text typed on the screen so far. */
        synchronized String text() { return text.toString(); }

        /** The keys last pressed together ("Ctrl+C"), and the pointer's last event ("left click at 0.50,0.50"). */
        synchronized String lastKeys() { return lastKeys; }

        synchronized String pointerEvent() { return pointerEvent; }

        @SuppressWarnings("unchecked")
        void apply(String kind, String inputJson) { apply(kind, (Map<String, Object>) new JsonReader(inputJson).value()); }

        /**
         * Applies one input, named by its route or command kind, to the screen: the pointer moves, clicks, scrolls
         * and drags; text is typed; keys type, delete (Backspace), break lines (Enter) or make a combination with
         * the held modifiers; the editor actions backspace, enter and tab edit the text; release-keys lifts all keys.
         */
        synchronized void apply(String kind, Map<String, Object> body) {
            double x = number(body.get("normalizedX"), pointerX), y = number(body.get("normalizedY"), pointerY);
            switch (kind) {
                case "pointer-move" -> { pointerX = x; pointerY = y; }
                case "pointer" -> { pointerX = x; pointerY = y; pointerEvent = body.get("button") + " click at " + at(); }
                case "pointer-button" -> { pointerX = x; pointerY = y; pointerEvent = body.get("button") + " " + body.get("action") + " at " + at(); }
                case "wheel" -> pointerEvent = "wheel " + (long) number(body.get("delta"), 0) + " at " + at();
                case "drag" -> {
                    pointerX = number(body.get("endNormalizedX"), pointerX);
                    pointerY = number(body.get("endNormalizedY"), pointerY);
                    pointerEvent = "drag to " + at();
                }
                case "text" -> { if (body.get("text") instanceof String t) text.append(t); }
                case "key", "physical-key" -> key(String.valueOf(body.get("code")), "down".equals(body.get("action")));
                case "shortcut" -> edit(String.valueOf(body.get("action")));
                case "release-keys" -> held.clear();
                default -> { }
            }
        }

        private void key(String code, boolean down) {
            boolean modifier = code.matches("(Control|Shift|Alt|Meta)(Left|Right)");
            if (!down) { held.remove(code); return; }
            if (modifier) { held.add(code); return; }
            List<String> names = new ArrayList<>();
            for (String m : held) names.add(m.replaceAll("(Left|Right)$", "").replace("Control", "Ctrl").replace("Meta", "Win"));
            String name = code.startsWith("Key") || code.startsWith("Digit") ? code.substring(code.startsWith("Key") ? 3 : 5) : code;
            names.add(name);
            lastKeys = String.join("+", names);
            boolean chord = held.stream().anyMatch(m -> !m.startsWith("Shift"));
            if (chord) return;
            boolean shift = !held.isEmpty();
            switch (code) {
                case "Backspace" -> edit("backspace");
                case "Enter" -> edit("enter");
                case "Tab" -> edit("tab");
                case "Space" -> text.append(' ');
                default -> { if (name.length() == 1) text.append(shift ? name : name.toLowerCase()); }
            }
        }

        private void edit(String action) {
            switch (action) {
                case "backspace" -> { if (text.length() > 0) text.setLength(text.offsetByCodePoints(text.length(), -1)); }
                case "enter" -> text.append('\n');
                case "tab" -> text.append('\t');
                default -> { }
            }
        }

        private String at() { return String.format(java.util.Locale.ROOT, "%.2f,%.2f", pointerX, pointerY); }

        private static double number(Object value, double otherwise) { return value instanceof Number n ? n.doubleValue() : otherwise; }

        java.awt.image.BufferedImage draw(int width, int height) {
            java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics2D g = image.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_TEXT_ANTIALIASING, java.awt.RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            g.setColor(new java.awt.Color(SECOND_SCREEN_ID.equals(activeDisplay) ? 0x5A3C8C : 0x1E5A8C));
            g.fillRect(0, 0, width, height);
            g.setColor(new java.awt.Color(0x202830));
            g.fillRect(0, height - 48, width, 48);
            String clock = java.time.LocalTime.now().withNano(0).toString();
            g.setColor(java.awt.Color.WHITE);
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 20));
            g.drawString(clock, width - 110, height - 17);
            g.drawString(displayName + " (" + deviceId + ") · " + activeDisplay, 20, height - 17);
            int left = width / 8, top = height / 8, w = width * 3 / 4, h = height * 5 / 8;
            g.setColor(new java.awt.Color(0xF2F2F2));
            g.fillRect(left, top, w, h);
            g.setColor(new java.awt.Color(0x3C4A5A));
            g.fillRect(left, top, w, 36);
            g.setColor(java.awt.Color.WHITE);
            g.drawString("LanHost stand-in", left + 14, top + 25);
            g.setColor(new java.awt.Color(0x202020));
            g.setFont(new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.BOLD, 64));
            g.drawString(clock, left + 30, top + 120);
            g.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 24));
            g.drawString("frame " + (++frames), left + 30, top + 165);
            String shown;
            double px, py;
            synchronized (this) { shown = text.toString(); px = pointerX; py = pointerY; g.drawString(lastKeys + "  " + pointerEvent, left + 30, top + 197); }
            List<String> lines = List.of(shown.split("\n", -1));
            int y = top + 235;
            for (String line : lines.subList(Math.max(0, lines.size() - 5), lines.size())) {
                g.drawString("> " + line.replace("\t", "    "), left + 30, y);
                y += 32;
            }
            // The pointer: a small arrow where the host's pointer is.
            int cx = (int) (px * width), cy = (int) (py * height);
            g.setColor(java.awt.Color.WHITE);
            g.fillPolygon(new int[] {cx, cx, cx + 12}, new int[] {cy, cy + 18, cy + 13}, 3);
            g.setColor(java.awt.Color.BLACK);
            g.drawPolygon(new int[] {cx, cx, cx + 12}, new int[] {cy, cy + 18, cy + 13}, 3);
            g.dispose();
            return image;
        }
    }

    /**
     * One viewer: the answering side of the stand-in WebRTC transport (the app's stubs/org/webrtc/TcpLink speaks the
     * same frames). It connects to the offer's TCP candidates, says hello with the offer's ufrag, takes the data
     * channels that the app opens and sends the screen on the active video section.
     */
    private final class Peer {
        static final int HELLO = 1, OPEN = 2, MESSAGE = 3, CLOSE = 4, VIDEO = 5, PING = 6, PONG = 7;
        static final int WIDTH = 1280, HEIGHT = 720;
        final String offerUfrag;
        final String ufrag = token(6);
        final List<InetSocketAddress> candidates = new ArrayList<>();
        final List<String[]> sections = new ArrayList<>();
        final List<String> videoMids = new ArrayList<>();
        volatile String activeMid;
        final Map<Integer, String> channels = new ConcurrentHashMap<>();
        volatile java.net.Socket socket;
        volatile java.io.DataOutputStream out;
        volatile boolean closed;

        Peer(String offer) {
            String ufragLine = null;
            for (String raw : offer.split("\r?\n")) {
                String line = raw.trim();
                if (line.startsWith("a=ice-ufrag:")) ufragLine = line.substring(12);
                else if (line.startsWith("m=")) sections.add(new String[] {line.substring(2, line.indexOf(' ')), null, "sendrecv"});
                else if (line.startsWith("a=mid:")) sections.get(sections.size() - 1)[1] = line.substring(6);
                else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)")) sections.get(sections.size() - 1)[2] = line.substring(2);
                else if (line.startsWith("a=candidate:")) {
                    String[] parts = line.split(" ");
                    if (parts.length >= 8 && parts[2].equalsIgnoreCase("tcp")) candidates.add(new InetSocketAddress(parts[4], Integer.parseInt(parts[5])));
                }
            }
            if (ufragLine == null || candidates.isEmpty()) throw new IllegalArgumentException("offer without ufrag or TCP candidates");
            offerUfrag = ufragLine;
            for (String[] section : sections) if (section[0].equals("video") && section[2].contains("recv")) videoMids.add(section[1]);
            if (videoMids.isEmpty()) throw new IllegalArgumentException("offer without a receiving video section");
            activeMid = videoMids.get(0);
        }

        String answerSdp() {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- " + System.nanoTime() + " 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
            sdp.append("a=group:BUNDLE");
            for (String[] section : sections) sdp.append(' ').append(section[1]);
            sdp.append("\r\na=ice-ufrag:").append(ufrag).append("\r\na=ice-pwd:").append(token(18)).append("\r\n");
            for (String[] section : sections) {
                if (section[0].equals("application")) {
                    sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section[1]).append("\r\na=sctp-port:5000\r\n");
                } else {
                    String direction = switch (section[2]) { case "recvonly" -> "sendonly"; case "sendonly" -> "recvonly"; default -> section[2]; };
                    sdp.append("m=").append(section[0]).append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(section[1])
                        .append("\r\na=").append(direction).append("\r\na=rtpmap:96 raw/90000\r\na=fmtp:96 sampling=YCbCr-4:2:0;depth=8\r\n");
                }
            }
            return sdp.toString();
        }

        void connect() {
            Thread connector = new Thread(() -> {
                for (InetSocketAddress candidate : candidates) {
                    if (closed) return;
                    java.net.Socket s = new java.net.Socket();
                    try {
                        s.connect(candidate, 3000);
                        s.setTcpNoDelay(true);
                        socket = s;
                        out = new java.io.DataOutputStream(s.getOutputStream());
                        send(HELLO, o -> { o.writeUTF(offerUfrag); o.writeUTF(ufrag); });
                        System.out.println("viewer connected from " + candidate);
                        Thread reader = new Thread(this::read, "lan-host-peer-read");
                        reader.setDaemon(true);
                        reader.start();
                        stream();
                        return;
                    } catch (IOException e) {
                        try { s.close(); } catch (IOException ignored) { }
                    }
                }
                System.out.println("viewer unreachable: " + candidates);
            }, "lan-host-peer");
            connector.setDaemon(true);
            connector.start();
        }

        /** Sends the screen on the active video section until the viewer goes away. */
        void stream() {
            while (!closed && running) {
                try {
                    byte[] planes = deflate(i420(screen.draw(WIDTH, HEIGHT)));
                    long now = System.nanoTime();
                    send(VIDEO, o -> { o.writeUTF(activeMid); o.writeInt(WIDTH); o.writeInt(HEIGHT); o.writeLong(now); o.write(planes); });
                    Thread.sleep(200);
                } catch (IOException | InterruptedException e) {
                    close();
                }
            }
        }

        void read() {
            try {
                java.io.DataInputStream in = new java.io.DataInputStream(socket.getInputStream());
                while (!closed) {
                    int length = in.readInt();
                    if (length < 1 || length > (64 << 20)) throw new IOException("frame size");
                    byte[] frame = new byte[length];
                    in.readFully(frame);
                    java.io.DataInputStream body = new java.io.DataInputStream(new java.io.ByteArrayInputStream(frame, 1, length - 1));
                    switch (frame[0]) {
                        case OPEN -> {
                            int id = body.readInt();
                            String label = body.readUTF();
                            channels.put(id, label);
                            onPeerChannelOpen(id, label, sink(id));
                        }
                        case MESSAGE -> {
                            boolean senderMade = body.readBoolean();
                            int id = body.readInt();
                            boolean binary = body.readBoolean();
                            byte[] data = body.readAllBytes();
                            if (senderMade && onPeerMessage(id, channels.get(id), binary, data, sink(id))) continue;
                            String text = new String(data, StandardCharsets.UTF_8);
                            if (senderMade && "arc-control".equals(channels.get(id))) control(id, text);
                            else if (senderMade) hostChannel(this, id, channels.get(id), text);
                        }
                        case CLOSE -> {
                            body.readBoolean();
                            int id = body.readInt();
                            channels.remove(id);
                            onPeerChannelClosed(id);
                        }
                        case PING -> {
                            long sent = body.readLong();
                            send(PONG, o -> o.writeLong(sent));
                        }
                        default -> { }
                    }
                }
            } catch (IOException e) {
                // The viewer went away.
            } finally {
                close();
            }
        }

        /** A message on the app's control channel: a command (text is typed on the screen) or a catalog request. */
        @SuppressWarnings("unchecked")
        void control(int channel, String text) throws IOException {
            Map<String, Object> message = (Map<String, Object>) new JsonReader(text).value();
            if (hostControl(this, channel, message)) return;
            Object requestId = message.get("requestId");
            long id = requestId instanceof Double d ? d.longValue() : 0;
            if ("source-catalog-request".equals(message.get("type"))) {
                reply(channel, "{\"type\":\"source-catalog-response\",\"schemaVersion\":1,\"requestId\":" + id
                    + ",\"sources\":[" + SCREEN_SOURCE + "," + SECOND_SCREEN + "],\"truncated\":false}");
                return;
            }
            Object kind = message.get("kind");
            if (kind == null) {
                System.out.println("control " + text);
                return;
            }
            Map<String, Object> body = (Map<String, Object>) message.get("body");
            System.out.println("command " + kind + " " + (body == null ? "" : json(body)));
            if (body != null) screen.apply((String) kind, body);
            if (Boolean.TRUE.equals(message.get("expectAck"))) {
                reply(channel, "{\"type\":\"control-result\",\"requestId\":" + id + ",\"ok\":true}");
            }
        }

        /** Sends on the app's channel [id] (the host services' streams and replies). */
        ChannelSink sink(int id) {
            return (binary, data) -> send(MESSAGE, o -> { o.writeBoolean(false); o.writeInt(id); o.writeBoolean(binary); o.write(data); });
        }

        void reply(int channel, String json) throws IOException {
            byte[] bytes = utf8(json);
            send(MESSAGE, o -> { o.writeBoolean(false); o.writeInt(channel); o.writeBoolean(false); o.write(bytes); });
        }

        void send(int type, FrameBody body) throws IOException {
            java.io.DataOutputStream target = out;
            if (target == null || closed) throw new IOException("viewer closed");
            java.io.ByteArrayOutputStream buffer = new java.io.ByteArrayOutputStream();
            java.io.DataOutputStream frame = new java.io.DataOutputStream(buffer);
            frame.writeByte(type);
            body.write(frame);
            synchronized (this) {
                target.writeInt(buffer.size());
                buffer.writeTo(target);
                target.flush();
            }
        }

        void close() {
            if (closed) return;
            closed = true;
            try {
                if (socket != null) socket.close();
            } catch (IOException ignored) {
            }
            System.out.println("viewer closed");
        }
    }

    private interface FrameBody {
        void write(java.io.DataOutputStream out) throws IOException;
    }

    /** The one capture source the stand-in offers: its primary screen. */
    private static final String SCREEN_SOURCE =
        "{\"id\":\"screen:primary\",\"name\":\"Primary screen\",\"sourceKind\":\"screen\",\"appName\":\"\",\"appGroupId\":\"\","
            + "\"groupSize\":1,\"windowRole\":\"\",\"thumbnailDataUrl\":\"\",\"recommended\":true,\"closeable\":false}";

    /** RGB to I420 (BT.601 limited range), chroma from each 2x2 block's top-left pixel. */
    private static byte[] i420(java.awt.image.BufferedImage image) {
        int width = image.getWidth(), height = image.getHeight();
        int cw = (width + 1) / 2, ch = (height + 1) / 2;
        int[] rgb = image.getRGB(0, 0, width, height, null, 0, width);
        byte[] out = new byte[width * height + 2 * cw * ch];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = rgb[y * width + x], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                out[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int c = (y / 2) * cw + x / 2;
                    out[width * height + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                    out[width * height + cw * ch + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
                }
            }
        }
        return out;
    }

    private static byte[] deflate(byte[] plain) {
        java.util.zip.Deflater deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED);
        deflater.setInput(plain);
        deflater.finish();
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(plain.length / 8 + 64);
        byte[] chunk = new byte[65536];
        while (!deflater.finished()) out.write(chunk, 0, deflater.deflate(chunk));
        deflater.end();
        return out.toByteArray();
    }

    // ---- the relay route: the host signs in to the relay stand-in and answers the app's public sessions ----

    /** The relay sessions that this host answers, by session id. */
    private final Map<String, RelaySession> relaySessions = new ConcurrentHashMap<>();
    /**
     * Whether another device has taken this computer over. While set, a controller's relay session is closed with reason
     * remote-taken-over instead of being answered.
     */
    public volatile boolean takenOver;

    /** While set, a power commit is carried out but its reply says "pending"; the host's power.status then tells the outcome. */
    public volatile boolean powerReplyPending;

    private static final class RelaySession {
        final String sessionId, attemptId, controllerId, accountId;
        int sequence = 1;
        byte[] key;
        String keyId;
        /** The viewer that answered this session's offer. */
        volatile Peer viewer;
        RelaySession(String sessionId, String attemptId, String controllerId, String accountId) {
            this.sessionId = sessionId; this.attemptId = attemptId; this.controllerId = controllerId; this.accountId = accountId;
        }
    }

    /**
     * Signs in to the relay at [relayUrl] as this device and answers the public sessions that controllers open to it
     * (key agreement, offer, close), until stopped. The controller's signatures are not checked (no pairing record).
     */
    public void connectRelay(String relayUrl) {
        Thread relay = new Thread(() -> {
            String token = null;
            String failure = null;
            while (running) {
                try {
                    if (token == null) token = relaySignIn(relayUrl);
                    Object[] reply = relayRequest("GET", relayUrl + "/v1/signals?waitMs=20000", token, null);
                    if ((Integer) reply[0] == 401) { token = null; continue; }
                    @SuppressWarnings("unchecked")
                    Map<String, Object> root = (Map<String, Object>) new JsonReader((String) reply[1]).value();
                    for (Object envelope : (List<?>) root.get("envelopes")) relaySignal(relayUrl, token, envelope);
                } catch (Exception e) {
                    if (!running) return;
                    // The same failure is printed once; a refused sign-in (a host not yet paired) is tried again every 5 s.
                    if (!String.valueOf(e).equals(failure)) System.out.println("relay: " + e);
                    failure = String.valueOf(e);
                    try { Thread.sleep(token == null ? 5000 : 1000); } catch (InterruptedException ignored) { return; }
                }
            }
        }, "lan-host-relay");
        relay.setDaemon(true);
        relay.start();
    }

    @SuppressWarnings("unchecked")
    private String relaySignIn(String relayUrl) throws Exception {
        Object[] challenge = relayRequest("POST", relayUrl + "/v1/device-access/challenges", null,
            "{\"schemaVersion\":1,\"deviceId\":\"" + deviceId + "\"}");
        if ((Integer) challenge[0] != 200) throw new IOException("device access refused (" + challenge[0] + "): not a device of an account yet");
        Map<String, Object> value = (Map<String, Object>) ((Map<String, Object>) new JsonReader((String) challenge[1]).value()).get("challenge");
        Signature signer = Signature.getInstance("Ed25519", signatures);
        signer.initSign(identity.getPrivate());
        signer.update(utf8(json(new TreeMap<>(value))));
        Object[] grant = relayRequest("POST", relayUrl + "/v1/device-access/tokens", null, "{\"schemaVersion\":1,\"challenge\":"
            + json(new TreeMap<>(value)) + ",\"signatureAlgorithm\":\"ed25519\",\"signatureBase64\":\""
            + Base64.getEncoder().encodeToString(signer.sign()) + "\"}");
        if ((Integer) grant[0] != 200) throw new IOException("relay sign-in refused: " + grant[0]);
        System.out.println("relay: signed in at " + relayUrl);
        return (String) ((Map<String, Object>) ((Map<String, Object>) new JsonReader((String) grant[1]).value()).get("grant")).get("accessToken");
    }

    private static Object[] relayRequest(String method, String url, String token, String body) throws IOException {
        java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(35_000);
        if (token != null) connection.setRequestProperty("Authorization", "Bearer " + token);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) { out.write(utf8(body)); }
        }
        int status = connection.getResponseCode();
        java.io.InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
        String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        connection.disconnect();
        return new Object[] {status, text};
    }

    /** One signal from a controller: key-init is answered with key-accept, session-init with session-accept. */
    @SuppressWarnings("unchecked")
    private void relaySignal(String relayUrl, String token, Object envelope) throws Exception {
        Map<String, Object> payload = (Map<String, Object>) ((Map<String, Object>) envelope).get("payload");
        String kind = (String) payload.get("kind");
        String sessionId = (String) payload.get("sessionId");
        if ("key-init".equals(kind)) {
            RelaySession session = new RelaySession(sessionId, (String) payload.get("connectionAttemptId"),
                (String) payload.get("fromDeviceId"), (String) payload.get("accountId"));
            relaySessions.put(sessionId, session);
            Map<String, Object> init = (Map<String, Object>) payload.get("keyExchange");
            Provider xdh = provider("X25519", "KeyAgreement", "KeyPairGenerator", "KeyFactory");
            KeyPair ephemeral = KeyPairGenerator.getInstance("X25519", xdh).generateKeyPair();
            KeyAgreement agreement = KeyAgreement.getInstance("X25519", xdh);
            agreement.init(ephemeral.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("X25519", xdh).generatePublic(new X509EncodedKeySpec(
                Base64.getDecoder().decode((String) init.get("ephemeralPublicKeySpkiBase64")))), true);
            Map<String, Object> accept = new TreeMap<>();
            accept.put("algorithm", "x25519");
            accept.put("keyId", "sigkey_" + token(18));
            accept.put("peerKeyId", init.get("keyId"));
            accept.put("ephemeralPublicKeySpkiBase64", Base64.getEncoder().encodeToString(ephemeral.getPublic().getEncoded()));
            accept.put("nonce", token(24));
            // The key agreement context, as both sides hash it: the salt, and with the key the key id.
            Map<String, Object> info = new TreeMap<>();
            info.put("schemaVersion", 2);
            info.put("service", "arc-public-session-key-agreement");
            info.put("accountId", session.accountId);
            info.put("sessionId", sessionId);
            info.put("connectionAttemptId", session.attemptId);
            info.put("controllerDeviceId", session.controllerId);
            info.put("hostDeviceId", deviceId);
            info.put("initiator", new TreeMap<>(init));
            info.put("responder", accept);
            byte[] infoBytes = utf8(json(info));
            byte[] salt = MessageDigest.getInstance("SHA-256").digest(infoBytes);
            session.key = hkdf(agreement.generateSecret(), salt, utf8("arc-public-signal-v2"));
            byte[] both = ByteBuffer.allocate(infoBytes.length + 32).put(infoBytes).put(session.key).array();
            session.keyId = "sigkey_" + base64Url(MessageDigest.getInstance("SHA-256").digest(both)).substring(0, 32);
            relaySend(relayUrl, token, session, "key-accept", accept, null);
        } else if ("session-init".equals(kind)) {
            RelaySession session = relaySessions.get(sessionId);
            if (session == null || session.key == null) return;
            Map<String, Object> body = relayOpen(session, payload);
            Map<String, Object> reply = new TreeMap<>();
            Map<String, Object> offered = new TreeMap<>(Map.of("sdp", body.get("offerSdp"), "controllerId", session.controllerId,
                "sourceId", String.valueOf(body.get("sourceId"))));
            if (body.get("profile") != null) offered.put("profile", body.get("profile"));
            Object[] answered = takenOver ? null : offer(json(offered));
            if (answered == null || (Integer) answered[0] != 200) {
                reply.put("kind", "session-close");
                reply.put("reason", answered == null ? "remote-taken-over" : "media-answer-failed");
                relaySend(relayUrl, token, session, "session-close", null, reply);
                return;
            }
            session.viewer = peer;
            Map<String, Object> answer = (Map<String, Object>) new JsonReader((String) answered[1]).value();
            List<String> granted = new ArrayList<>();
            for (Object capability : (List<?>) body.get("requestedCapabilities")) if (CAPABILITIES.contains(capability)) granted.add((String) capability);
            reply.put("kind", "session-accept");
            reply.put("grantId", "grant_" + token(18));
            reply.put("grantedCapabilities", granted);
            reply.put("grantExpiresAt", INSTANT.format(Instant.now().plusSeconds(900)));
            reply.put("frameBinding", "fresh-mid-v1");
            reply.put("mediaMids", answer.get("mediaMids"));
            reply.put("activeMediaMid", answer.get("activeMediaMid"));
            reply.put("answerSdp", ((Map<String, Object>) answer.get("answer")).get("sdp"));
            relaySend(relayUrl, token, session, "session-accept", null, reply);
        } else if ("session-close".equals(kind)) {
            // The closed session's own viewer goes, not a newer session's.
            RelaySession closed = relaySessions.remove(sessionId);
            Peer viewer = closed == null ? null : closed.viewer;
            if (viewer != null) viewer.close();
        }
    }

    /** Decrypts a controller's signal body (AES-256-GCM; the additional data binds the header and the key id). */
    @SuppressWarnings("unchecked")
    private Map<String, Object> relayOpen(RelaySession session, Map<String, Object> payload) throws Exception {
        Map<String, Object> sealed = (Map<String, Object>) payload.get("encryptedBody");
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(session.key, "AES"),
            new GCMParameterSpec(128, Base64.getDecoder().decode((String) sealed.get("ivBase64"))));
        Map<String, Object> header = new TreeMap<>(payload);
        header.remove("encryptedBody");
        header.put("schemaVersion", ((Double) payload.get("schemaVersion")).intValue());
        header.put("sequence", ((Double) payload.get("sequence")).intValue());
        cipher.updateAAD(relayAad(header, session.keyId));
        byte[] ciphertext = Base64.getDecoder().decode((String) sealed.get("ciphertextBase64"));
        byte[] tag = Base64.getDecoder().decode((String) sealed.get("authTagBase64"));
        byte[] joined = ByteBuffer.allocate(ciphertext.length + tag.length).put(ciphertext).put(tag).array();
        return (Map<String, Object>) new JsonReader(new String(cipher.doFinal(joined), StandardCharsets.UTF_8)).value();
    }

    private static byte[] relayAad(Map<String, Object> header, String keyId) {
        Map<String, Object> aad = new TreeMap<>(header);
        aad.put("keyExchange", null);
        aad.put("algorithm", "aes-256-gcm");
        aad.put("keyAgreement", "x25519-hkdf-sha256");
        aad.put("keyId", keyId);
        return utf8(json(aad));
    }

    /** Signs and posts one signal to the controller: a key exchange, or [body] sealed with the session key. */
    private void relaySend(String relayUrl, String token, RelaySession session, String kind, Map<String, Object> keyExchange,
                           Map<String, Object> body) throws Exception {
        Instant now = Instant.now();
        Map<String, Object> payload = new TreeMap<>();
        payload.put("schemaVersion", 2);
        payload.put("service", "arc-public-session-signal");
        payload.put("signalId", "signal_" + token(18));
        payload.put("accountId", session.accountId);
        payload.put("sessionId", session.sessionId);
        payload.put("connectionAttemptId", session.attemptId);
        payload.put("sequence", session.sequence++);
        payload.put("kind", kind);
        payload.put("fromDeviceId", deviceId);
        payload.put("toDeviceId", session.controllerId);
        payload.put("issuedAt", INSTANT.format(now));
        payload.put("expiresAt", INSTANT.format(now.plusSeconds(30)));
        payload.put("keyExchange", keyExchange);
        payload.put("encryptedBody", null);
        if (body != null) {
            byte[] iv = new byte[12];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(session.key, "AES"), new GCMParameterSpec(128, iv));
            Map<String, Object> header = new TreeMap<>(payload);
            header.remove("encryptedBody");
            cipher.updateAAD(relayAad(header, session.keyId));
            byte[] out = cipher.doFinal(utf8(json(body)));
            Map<String, Object> sealed = new TreeMap<>();
            sealed.put("algorithm", "aes-256-gcm");
            sealed.put("keyAgreement", "x25519-hkdf-sha256");
            sealed.put("keyId", session.keyId);
            sealed.put("ivBase64", Base64.getEncoder().encodeToString(iv));
            sealed.put("ciphertextBase64", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(out, out.length - 16)));
            sealed.put("authTagBase64", Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(out, out.length - 16, out.length)));
            payload.put("encryptedBody", sealed);
        }
        Signature signer = Signature.getInstance("Ed25519", signatures);
        signer.initSign(identity.getPrivate());
        signer.update(utf8(json(payload)));
        String envelope = "{\"payload\":" + json(payload) + ",\"signatureAlgorithm\":\"ed25519\",\"signatureBase64\":\""
            + Base64.getEncoder().encodeToString(signer.sign()) + "\",\"hostServiceDelegation\":null}";
        Object[] posted = relayRequest("POST", relayUrl + "/v1/signals", token, envelope);
        System.out.println("relay: " + kind + " to " + session.controllerId + ": " + posted[0]);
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

    // ---- host services: power, terminal, port preview and desktop sound, as the app's service lanes ask ----
    //
    // The app sends these as host commands: on the live session's control channel ("kind" = the request's type:
    // power.*, terminal.*, or "preview" with {"op"}), answered by a control-result that carries the reply in
    // "result" (controlCommand), or on the session kernel's service lane (ServiceCommand/ServiceReply,
    // kernelService). Preview streams and the desktop sound are data channels of their own (openDataChannel).
    // Power is only reported: nothing restarts or shuts down.

    private final HostServices services = new HostServices();

    /** A data channel's sending side as the transport gives it to a stream: one text or binary message. */
    public interface ChannelSink { void send(boolean binary, byte[] data) throws IOException; }

    /** A data channel that the host serves: each message the app sends, and the channel's end. */
    public interface ChannelStream { void onMessage(boolean binary, byte[] data); void close(); }

    /** The reply to one host command of [kind] with its JSON [body], as JSON; null when the host serves no such command. */
    public String hostCommand(String kind, String body) {
        String lane = kind == null ? null : kind.startsWith("power.") ? "power" : kind.startsWith("terminal.") ? "terminal"
            : kind.equals("preview") ? "preview" : null;
        if (lane == null) return null;
        @SuppressWarnings("unchecked")
        Map<String, Object> request = body == null || body.isBlank() ? new LinkedHashMap<>() : (Map<String, Object>) new JsonReader(body).value();
        request.putIfAbsent("type", kind);
        return json(services.serve(lane, request));
    }

    /**
     * The answer to a command message of the control channel ({requestId, kind, body, expectAck}): a control-result
     * with the host command's reply in "result"; null when it is no host command (the channel's other handling
     * applies).
     */
    @SuppressWarnings("unchecked")
    public String controlCommand(String message) {
        Map<String, Object> request = (Map<String, Object>) new JsonReader(message).value();
        Object body = request.get("body");
        String result = hostCommand((String) request.get("kind"), body == null ? null : json(body));
        if (result == null) return null;
        Object id = request.get("requestId");
        return "{\"type\":\"control-result\",\"requestId\":" + (id instanceof Number n ? n.longValue() : 0) + ",\"ok\":true,\"result\":" + result + "}";
    }

    /** The ServiceReply to a ServiceCommand of the session kernel's service lane (power, terminal, preview). */
    @SuppressWarnings("unchecked")
    public String kernelService(String message) {
        Map<String, Object> command = (Map<String, Object>) new JsonReader(message).value();
        String lane = (String) command.get("lane");
        Map<String, Object> reply = new TreeMap<>();
        for (String key : new String[] {"version", "generation", "sequence"}) reply.put(key, ((Number) command.get(key)).longValue());
        reply.put("type", "ServiceReply");
        reply.put("sessionId", command.get("sessionId"));
        reply.put("nonce", command.get("nonce"));
        reply.put("lane", lane);
        Map<String, Object> result;
        try {
            result = services.serve(lane, (Map<String, Object>) command.get("payload"));
        } catch (RuntimeException e) {
            result = null;
        }
        reply.put("ok", result != null);
        reply.put("result", result == null ? new TreeMap<>() : result);
        return json(reply);
    }

    /** Serves a data channel the app opened with [label] (preview streams, desktop sound); null for other labels. */
    public ChannelStream openDataChannel(String label, ChannelSink sink) {
        if ("codow-preview-stream-v1".equals(label)) return services.new PreviewStream(sink);
        if ("codow-desktop-sound-v1".equals(label)) return services.new SoundStream(sink);
        return null;
    }

    // The transport's answering side hands the host services its data channels with these three calls (a channel
    // [id], its [label], and [sink], which sends a message on it): each channel the app opens, each message the app
    // sends (true when the host services answered it: host commands on "arc-control", the kernel's service lane, the
    // streams), and each channel's end.
    private final Map<Integer, ChannelStream> peerStreams = new ConcurrentHashMap<>();

    public void onPeerChannelOpen(int id, String label, ChannelSink sink) {
        ChannelStream stream = openDataChannel(label, sink);
        if (stream != null) peerStreams.put(id, stream);
    }

    public boolean onPeerMessage(int id, String label, boolean binary, byte[] data, ChannelSink sink) throws IOException {
        ChannelStream stream = peerStreams.get(id);
        if (stream != null) {
            stream.onMessage(binary, data);
            return true;
        }
        String reply = binary ? null : "arc-control".equals(label) ? controlCommand(new String(data, StandardCharsets.UTF_8))
            : "codow-kernel-service-v1".equals(label) ? kernelService(new String(data, StandardCharsets.UTF_8)) : null;
        if (reply != null) sink.send(false, utf8(reply));
        return reply != null;
    }

    public void onPeerChannelClosed(int id) {
        ChannelStream stream = peerStreams.remove(id);
        if (stream != null) stream.close();
    }

    /** The local port of the small page that the port preview offers (started on first use). */
    public int previewPagePort() { return services.pagePort(); }

    private final class HostServices {
        private final Map<String, Map<String, Object>> powerOperations = new ConcurrentHashMap<>();
        private final Map<String, Terminal> terminals = new LinkedHashMap<>();
        private int nextTerminal = 1;
        private volatile HttpServer page;
        private final java.util.concurrent.atomic.AtomicInteger streams = new java.util.concurrent.atomic.AtomicInteger();

        @SuppressWarnings("unchecked")
        Map<String, Object> serve(String lane, Map<String, Object> request) {
            Map<String, Object> result = switch (lane) {
                case "power" -> power(request);
                case "terminal" -> { synchronized (terminals) { yield terminal(request); } }
                case "preview" -> preview(request);
                default -> throw new IllegalArgumentException("lane " + lane);
            };
            System.out.println("service " + lane + " " + json(request) + " -> " + json(result));
            return result;
        }

        // power: availability, prepare (a token for 60 s), commit (reported), status, cancel
        Map<String, Object> power(Map<String, Object> request) {
            String type = (String) request.get("type");
            Map<String, Object> out = new TreeMap<>();
            out.put("version", 1);
            if ("power.availability".equals(type)) {
                out.put("type", "power.availability-result");
                out.put("actions", List.of("restart", "shutdown"));
                return out;
            }
            String operationId = String.valueOf(request.get("operationId"));
            String action = String.valueOf(request.get("action"));
            out.put("type", "power.result");
            out.put("operationId", operationId);
            out.put("action", action);
            Map<String, Object> operation = powerOperations.get(operationId);
            String state;
            String reason = "none";
            switch (type) {
                case "power.prepare" -> {
                    operation = new TreeMap<>();
                    operation.put("token", token(32));
                    operation.put("expiresAtMs", System.currentTimeMillis() + 60_000L);
                    operation.put("state", "prepared");
                    powerOperations.put(operationId, operation);
                    out.put("prepareToken", operation.get("token"));
                    out.put("expiresAtMs", operation.get("expiresAtMs"));
                    state = "prepared";
                }
                case "power.commit", "power.cancel" -> {
                    if (operation == null) { state = "rejected"; reason = "operation-not-found"; }
                    else if (!"prepared".equals(operation.get("state"))) { state = "rejected"; reason = "operation-conflict"; }
                    else if (!operation.get("token").equals(request.get("prepareToken"))) { state = "rejected"; reason = "prepare-mismatch"; }
                    else if ((Long) operation.get("expiresAtMs") < System.currentTimeMillis()) { state = "rejected"; reason = "prepare-expired"; }
                    else {
                        state = type.equals("power.commit") ? "accepted" : "cancelled";
                        operation.put("state", state);
                        if (state.equals("accepted")) System.out.println("power " + action + " accepted (" + displayName + " would " + action + " now; the stand-in does not)");
                    }
                }
                default -> {
                    state = operation == null ? "rejected" : (String) operation.get("state");
                    if (operation == null) reason = "operation-not-found";
                    else if (state.equals("prepared")) out.put("expiresAtMs", operation.get("expiresAtMs"));
                }
            }
            out.put("state", type.equals("power.commit") && powerReplyPending ? "pending" : state);
            out.put("reason", reason);
            return out;
        }

        // terminal: tabs of line-based shells; a line typed and entered runs as a command and its output shows
        @SuppressWarnings("unchecked")
        Map<String, Object> terminal(Map<String, Object> request) {
            String type = (String) request.get("type");
            Object id = request.containsKey("replace") ? request.get("replace") : request.get("terminalId");
            Terminal terminal = id == null ? null : terminals.get(id);
            Map<String, Object> out = new TreeMap<>();
            switch (type) {
                case "terminal.list" -> { }
                case "terminal.open" -> {
                    if (terminal != null) terminals.remove(terminal.id);
                    terminal = new Terminal("t" + nextTerminal++);
                    terminals.put(terminal.id, terminal);
                }
                case "terminal.close" -> {
                    if (terminal != null) terminals.remove(terminal.id);
                    terminal = null;
                }
                case "terminal.detach" -> terminal = null;
                default -> {
                    if (terminal == null) throw new IllegalArgumentException("terminal-not-found");
                    if (request.containsKey("name") && !request.containsKey("input")) terminal.name = (String) request.get("name");
                    for (Object event : (List<Object>) request.getOrDefault("input", List.of())) terminal.input((Map<String, Object>) event);
                }
            }
            if (terminal != null) {
                if (request.get("cols") instanceof Number n) terminal.cols = n.intValue();
                if (request.get("rows") instanceof Number n) terminal.rows = n.intValue();
                out.put("terminalId", terminal.id);
                out.put("screen", terminal.screen());
                if (terminal.exitCode != null) { out.put("status", "exited"); out.put("exitCode", terminal.exitCode); }
            }
            List<Object> tabs = new ArrayList<>();
            int position = 0;
            for (Terminal t : terminals.values()) {
                Map<String, Object> tab = new TreeMap<>();
                tab.put("id", t.id);
                if (t.name != null) tab.put("name", t.name);
                tab.put("title", "sh " + t.id);
                tab.put("exited", t.exitCode != null);
                tab.put("position", position++);
                tabs.add(tab);
            }
            out.put("tabs", tabs);
            return out;
        }

        private final class Terminal {
            final String id;
            String name;
            int cols = 80, rows = 24;
            Integer exitCode;
            final List<String> lines = new ArrayList<>();
            final StringBuilder line = new StringBuilder();

            Terminal(String id) { this.id = id; }

            void input(Map<String, Object> event) {
                if (exitCode != null) return;
                String kind = (String) event.get("kind");
                if ("text".equals(kind)) {
                    for (char c : ((String) event.get("text")).toCharArray()) if (c == '\r' || c == '\n') enter(); else line.append(c);
                } else if ("key".equals(kind)) {
                    switch ((String) event.get("key")) {
                        case "enter" -> enter();
                        case "backspace" -> { if (line.length() > 0) line.setLength(line.offsetByCodePoints(line.length(), -1)); }
                        default -> { }
                    }
                } else if ("ctrl".equals(kind)) {
                    lines.add(prompt() + line + "^" + String.valueOf(event.get("key")).toUpperCase());
                    line.setLength(0);
                }
            }

            String prompt() { return displayName + ":~$ "; }

            /** Runs the typed line with the system shell (10 s at most) and appends what it prints; "exit" ends the tab. */
            void enter() {
                String command = line.toString().trim();
                lines.add(prompt() + line);
                line.setLength(0);
                if (command.isEmpty()) return;
                if (command.equals("exit")) { exitCode = 0; return; }
                boolean windows = System.getProperty("os.name", "").toLowerCase().contains("win");
                try {
                    Process process = new ProcessBuilder(windows ? List.of("cmd", "/c", command) : List.of("sh", "-c", command))
                        .redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(new java.io.File(windows ? "NUL" : "/dev/null"))).start();
                    java.util.concurrent.Future<byte[]> output = java.util.concurrent.Executors.newSingleThreadExecutor(r -> {
                        Thread t = new Thread(r, "lan-host-terminal"); t.setDaemon(true); return t;
                    }).submit(() -> process.getInputStream().readNBytes(64 * 1024));
                    if (!process.waitFor(10, java.util.concurrent.TimeUnit.SECONDS)) process.destroyForcibly();
                    String text = new String(output.get(2, java.util.concurrent.TimeUnit.SECONDS), StandardCharsets.UTF_8);
                    for (String printed : text.split("\r?\n", -1)) lines.add(printed.replace('\t', ' '));
                    if (text.endsWith("\n")) lines.remove(lines.size() - 1);
                } catch (Exception e) {
                    lines.add("sh: " + e.getMessage());
                }
            }

            Map<String, Object> screen() {
                List<String> all = new ArrayList<>(lines);
                all.add(prompt() + line);
                int visible = Math.max(1, rows);
                int top = Math.max(0, all.size() - visible);
                int kept = Math.max(0, top - 200);
                Map<String, Object> screen = new TreeMap<>();
                screen.put("cols", cols);
                screen.put("rows", rows);
                screen.put("lines", runs(all.subList(top, all.size())));
                screen.put("scrollback", runs(all.subList(kept, top)));
                screen.put("scrollbackDropped", kept);
                screen.put("cursorX", Math.min(cols, (prompt() + line).length()));
                screen.put("cursorY", all.size() - 1 - top);
                screen.put("cursorVisible", exitCode == null);
                return screen;
            }

            List<Object> runs(List<String> texts) {
                List<Object> runs = new ArrayList<>();
                for (String text : texts) runs.add(new TreeMap<>(Map.of("text", text, "fg", 7, "bg", 0, "attrs", 0)));
                return runs;
            }
        }

        // port preview: the page this host serves is its one port; streams forward a port over a data channel

        Map<String, Object> preview(Map<String, Object> request) {
            Map<String, Object> out = new TreeMap<>();
            out.put("enabled", true);
            if ("status".equals(request.get("op"))) {
                out.put("route", "direct");
                out.put("relayUsedBytes", 0);
                out.put("relayBudgetBytes", 0);
                out.put("streams", streams.get());
            } else {
                out.put("ports", List.of(new TreeMap<>(Map.of("port", pagePort(), "process", "stand-in-page", "hint", displayName + " 的示例页"))));
            }
            return out;
        }

        synchronized int pagePort() {
            if (page == null) {
                try {
                    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    server.createContext("/", exchange -> {
                        byte[] html = utf8("<!doctype html><html><head><meta charset=\"utf-8\"><title>" + displayName
                            + "</title></head><body><h1>" + displayName + " 端口预览</h1><p>这是主机替身在本机端口上提供的示例页（"
                            + exchange.getRequestURI() + "）。</p></body></html>");
                        reply(exchange, 200, "text/html; charset=utf-8", html);
                    });
                    server.start();
                    page = server;
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
            return page.getAddress().getPort();
        }

        void stop() {
            HttpServer server = page;
            if (server != null) server.stop(0);
        }

        /** One preview stream: {"v":1,"port":N} opens the host's local port N, then bytes pass both ways. */
        final class PreviewStream implements ChannelStream {
            private final ChannelSink sink;
            private volatile java.net.Socket socket;
            private volatile boolean closed;

            PreviewStream(ChannelSink sink) { this.sink = sink; }

            @Override
            @SuppressWarnings("unchecked")
            public void onMessage(boolean binary, byte[] data) {
                try {
                    if (socket == null) {
                        Map<String, Object> open = binary ? Map.of() : (Map<String, Object>) new JsonReader(new String(data, StandardCharsets.UTF_8)).value();
                        Object port = open.get("port");
                        if (!(port instanceof Number n) || n.intValue() != pagePort()) {
                            sink.send(false, utf8("{\"v\":1,\"ok\":false,\"code\":\"port-not-offered\"}"));
                            return;
                        }
                        java.net.Socket s = new java.net.Socket(InetAddress.getLoopbackAddress(), n.intValue());
                        socket = s;
                        streams.incrementAndGet();
                        sink.send(false, utf8("{\"v\":1,\"ok\":true}"));
                        Thread reader = new Thread(() -> pump(s), "lan-host-preview");
                        reader.setDaemon(true);
                        reader.start();
                    } else if (binary) {
                        socket.getOutputStream().write(data);
                    }
                } catch (IOException e) {
                    close();
                }
            }

            private void pump(java.net.Socket s) {
                byte[] buffer = new byte[16 * 1024];
                try {
                    java.io.InputStream in = s.getInputStream();
                    for (int n; (n = in.read(buffer)) > 0; ) sink.send(true, java.util.Arrays.copyOf(buffer, n));
                    if (!closed) sink.send(false, utf8("{\"v\":1,\"code\":\"remote-closed\"}"));
                } catch (IOException ignored) {
                    // The stream or the port went away.
                } finally {
                    close();
                }
            }

            @Override
            public void close() {
                if (closed) return;
                closed = true;
                java.net.Socket s = socket;
                if (s != null) {
                    streams.decrementAndGet();
                    try { s.close(); } catch (IOException ignored) { }
                }
            }
        }

        /**
         * The desktop sound: the hello, then 3 s of a 440 Hz tone as 20 ms Opus packets (48 kHz stereo) in the
         * CDS1 frame, one every 20 ms. The Opus encoder is the app's own library (Concentus), found on the class
         * path; without it the host sends only the hello.
         */
        final class SoundStream implements ChannelStream {
            private volatile boolean closed;

            SoundStream(ChannelSink sink) {
                Thread sender = new Thread(() -> {
                    try {
                        sink.send(false, utf8("{\"version\":1,\"type\":\"DesktopSoundHello\",\"codec\":\"opus\",\"sampleRate\":48000,\"channels\":2,\"frameMs\":20}"));
                        Class<?> application = Class.forName("io.github.jaredmdobson.concentus.OpusApplication");
                        Object encoder = Class.forName("io.github.jaredmdobson.concentus.OpusEncoder")
                            .getConstructor(int.class, int.class, application)
                            .newInstance(48000, 2, application.getField("OPUS_APPLICATION_AUDIO").get(null));
                        java.lang.reflect.Method encode = encoder.getClass().getMethod("encode", short[].class, int.class, int.class, byte[].class, int.class, int.class);
                        short[] pcm = new short[960 * 2];
                        byte[] packet = new byte[1000];
                        for (long sequence = 1; sequence <= 150 && !closed; sequence++) {
                            for (int i = 0; i < 960; i++) {
                                short sample = (short) (Math.sin(2 * Math.PI * 440 * ((sequence - 1) * 960 + i) / 48000.0) * 8000);
                                pcm[2 * i] = sample;
                                pcm[2 * i + 1] = sample;
                            }
                            int length = (Integer) encode.invoke(encoder, pcm, 0, 960, packet, 0, packet.length - 24);
                            ByteBuffer frame = ByteBuffer.allocate(24 + length).put(utf8("CDS1")).putLong(sequence)
                                .putLong(System.currentTimeMillis()).put((byte) 2).put((byte) 0).putShort((short) length).put(packet, 0, length);
                            sink.send(true, frame.array());
                            Thread.sleep(20);
                        }
                    } catch (ReflectiveOperationException e) {
                        System.out.println("desktop sound: no Opus encoder on the class path, only the hello was sent");
                    } catch (IOException | InterruptedException e) {
                        // The channel closed.
                    }
                }, "lan-host-sound");
                sender.setDaemon(true);
                sender.start();
            }

            @Override
            public void onMessage(boolean binary, byte[] data) { }

            @Override
            public void close() { closed = true; }
        }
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

    // ---- the remote tools: two displays, show on TV, the clipboard and the shared folder ----

    /** The second display that the catalog offers beside the primary screen. */
    private static final String SECOND_SCREEN_ID = "screen:display2";
    private static final String SECOND_SCREEN =
        "{\"id\":\"" + SECOND_SCREEN_ID + "\",\"name\":\"Second screen\",\"sourceKind\":\"screen\",\"appName\":\"\",\"appGroupId\":\"\","
            + "\"groupSize\":1,\"windowRole\":\"\",\"thumbnailDataUrl\":\"\",\"recommended\":false,\"closeable\":false}";
    /** The display that the video shows, and the one it showed before a switch that is not yet committed. */
    private volatile String activeDisplay = "screen:primary";
    private volatile String previousDisplay;
    private volatile String previousMid;
    /** The TVs that the host can show the session on, the one it shows on (null while none) and its state. */
    private final Map<String, String> tvs = new TreeMap<>(Map.of(
        "device_tv_" + "a".repeat(64), "客厅电视", "device_tv_" + "b".repeat(64), "卧室电视"));
    private volatile String tvActive;
    /** The last image written to the clipboard, and the clipboard transfers under way by transfer id. */
    private volatile byte[] clipboardImage;
    private final Map<String, Map<String, Object>> clipboardTransfers = new ConcurrentHashMap<>();
    /** The shared folder: its files by name, the uploads under way by id and the largest file it takes. */
    private final Map<String, byte[]> sharedFolder = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> uploads = new ConcurrentHashMap<>();
    private volatile long maxFileBytes = 8L << 20;

    /** The media profile of the last offer (its quality and maxFps), null before one. */
    private volatile Map<String, Object> streamProfile;
    public Map<String, Object> streamProfile() { return streamProfile; }
    public String activeDisplay() { return activeDisplay; }
    public String tvShowing() { return tvActive; }
    public byte[] clipboardImage() { return clipboardImage; }
    public Map<String, byte[]> sharedFiles() { return Collections.unmodifiableMap(sharedFolder); }
    public void setMaxFileBytes(long bytes) { maxFileBytes = bytes; }

    /**
     * The control messages of the tools: a source switch (the video moves to another of the offer's video sections,
     * which now shows the chosen display; committed or undone by the finalize) and the TV commands (tv-list,
     * tv-start, tv-stop, answered with the TV catalog). Returns false for every other message.
     */
    @SuppressWarnings("unchecked")
    private boolean hostControl(Peer peer, int channel, Map<String, Object> message) throws IOException {
        Object type = message.get("type");
        Object kind = message.get("kind");
        long id = message.get("requestId") instanceof Double d ? d.longValue() : 0;
        Map<String, Object> reply = new TreeMap<>();
        if ("source-switch-request".equals(type) || "source-switch-finalize".equals(type)) {
            for (String key : List.of("requestId", "sessionId", "connectionAttemptId", "grantId", "sourceId")) reply.put(key, message.get(key));
            reply.put("requestId", id);
            reply.put("schemaVersion", 2);
            String sourceId = (String) message.get("sourceId");
            if ("source-switch-request".equals(type)) {
                reply.put("type", "source-switch-response");
                String mid = prepareSwitch(peer, sourceId);
                if (mid == null) {
                    reply.put("ok", false);
                    reply.put("errorCode", "media-source-not-active");
                } else {
                    reply.put("ok", true);
                    reply.put("frameBinding", "fresh-mid-v1");
                    reply.put("mediaMid", mid);
                    reply.put("preparedAt", INSTANT.format(Instant.now()));
                    reply.put("switchDurationMs", 1.0);
                }
            } else {
                reply.put("type", "source-switch-finalize-response");
                for (String key : List.of("action", "frameBinding", "mediaMid")) reply.put(key, message.get(key));
                finalizeSwitch(peer, message.get("action"));
                reply.put("ok", true);
                reply.put("finalizedAt", INSTANT.format(Instant.now()));
            }
            System.out.println("source switch " + json(reply));
            peer.reply(channel, json(reply));
            return true;
        }
        if (!"tv-list".equals(kind) && !"tv-start".equals(kind) && !"tv-stop".equals(kind)) return false;
        Map<String, Object> body = message.get("body") instanceof Map<?, ?> m ? (Map<String, Object>) m : Map.of();
        reply.put("type", "control-result");
        reply.put("requestId", id);
        reply.put("ok", true);
        if ("tv-start".equals(kind)) {
            if (tvs.containsKey(body.get("deviceId"))) tvActive = (String) body.get("deviceId");
            else { reply.put("ok", false); reply.put("reason", "tv-display-not-found"); }
        } else if ("tv-stop".equals(kind)) {
            tvActive = null;
        }
        List<Object> devices = new ArrayList<>();
        tvs.forEach((tv, name) -> devices.add(new TreeMap<>(Map.of("deviceId", tv, "name", name))));
        reply.put("devices", devices);
        reply.put("activeDeviceId", tvActive);
        reply.put("state", tvActive == null ? "idle" : "displaying");
        System.out.println("command " + kind + " " + json(body) + ": showing on " + tvActive);
        peer.reply(channel, json(reply));
        return true;
    }

    /**
     * Prepares a switch of [peer]'s video to the display [sourceId]: the offer's next video section shows it, and that
     * section is returned (null for a display the host does not have).
     */
    private String prepareSwitch(Peer peer, String sourceId) {
        if (!"screen:primary".equals(sourceId) && !SECOND_SCREEN_ID.equals(sourceId)) return null;
        String mid = peer.videoMids.get((peer.videoMids.indexOf(peer.activeMid) + 1) % peer.videoMids.size());
        previousDisplay = activeDisplay;
        previousMid = peer.activeMid;
        activeDisplay = sourceId;
        peer.activeMid = mid;
        return mid;
    }

    /** Finalizes the prepared switch: a commit keeps it, an abort moves the video back to the display it showed. */
    private void finalizeSwitch(Peer peer, Object action) {
        if ("abort".equals(action) && previousMid != null) {
            activeDisplay = previousDisplay;
            peer.activeMid = previousMid;
        }
        previousMid = null;
    }

    /**
     * The LAN session's source requests on the secure channel: the host's displays (/v1/remote/sources) and the switch
     * of the LAN video to one of them (/v1/remote/source-switch/prepare, then /finalize), as on the control channel.
     */
    @SuppressWarnings("unchecked")
    private Object[] lanSources(String path, String grantId, String body) {
        if (path.equals("/v1/remote/sources")) {
            return new Object[] {200, "{\"protocolVersion\":1,\"sources\":[" + SCREEN_SOURCE + "," + SECOND_SCREEN + "]}"};
        }
        Map<String, Object> request = (Map<String, Object>) new JsonReader(body).value();
        Map<String, Object> reply = new TreeMap<>();
        for (String key : List.of("requestId", "sourceId", "action", "frameBinding", "mediaMid")) {
            if (request.get(key) != null) reply.put(key, request.get(key));
        }
        Peer viewer = peer;
        if (viewer == null) return new Object[] {409, new String(error("session-expired"), StandardCharsets.UTF_8)};
        if (path.endsWith("/prepare")) {
            String mid = prepareSwitch(viewer, (String) request.get("sourceId"));
            if (mid == null) return new Object[] {409, new String(error("source-unavailable"), StandardCharsets.UTF_8)};
            reply.putAll(Map.of("protocolVersion", 6, "sessionId", grantId, "slotId", String.valueOf(request.get("controllerId")),
                "requiredFrameBinding", "fresh-mid-v1", "prepared", true, "switchDurationMs", 1.0, "frameBinding", "fresh-mid-v1", "mediaMid", mid));
        } else {
            finalizeSwitch(viewer, request.get("action"));
            reply.put("ok", true);
        }
        System.out.println("source switch (LAN) " + path.substring(path.lastIndexOf('/') + 1) + " " + json(reply) + ": showing " + activeDisplay);
        return new Object[] {200, json(reply)};
    }

    /**
     * The clipboard channel (begin, chunks, commit of a PNG image, checked against its size and SHA-256, then kept as
     * the clipboard) and the transfer channel (public-transfer-request: list the shared folder, 32 entries a page;
     * upload.create and upload.chunk store a file there, refused past maxFileBytes).
     */
    @SuppressWarnings("unchecked")
    private void hostChannel(Peer peer, int channel, String label, String text) throws IOException {
        Map<String, Object> message = (Map<String, Object>) new JsonReader(text).value();
        Map<String, Object> reply = new TreeMap<>();
        long id = message.get("requestId") instanceof Double d ? d.longValue() : 0;
        reply.put("requestId", id);
        reply.put("schemaVersion", 1);
        if ("arc-clipboard".equals(label)) {
            String type = (String) message.get("type"), transferId = (String) message.get("transferId");
            Map<String, Object> transfer = clipboardTransfers.computeIfAbsent(transferId, k -> new TreeMap<>());
            if ("clipboard-image-begin".equals(type)) { transfer.putAll(message); transfer.put("data", new java.io.ByteArrayOutputStream()); return; }
            if ("clipboard-image-chunk".equals(type) && transfer.get("data") instanceof java.io.ByteArrayOutputStream data) {
                data.writeBytes(Base64.getDecoder().decode((String) message.get("dataBase64")));
                return;
            }
            clipboardTransfers.remove(transferId);
            if (!"clipboard-image-commit".equals(type)) return;
            for (String key : List.of("transferId", "sourceId")) reply.put(key, message.get(key));
            reply.put("type", "clipboard-image-result");
            byte[] image = transfer.get("data") instanceof java.io.ByteArrayOutputStream data ? data.toByteArray() : new byte[0];
            String error = null;
            if (image.length != ((Double) transfer.getOrDefault("totalBytes", -1.0)).intValue()) error = "size-mismatch";
            else if (!sha256(image).equals(transfer.get("sha256"))) error = "hash-mismatch";
            else if (image.length < 8 || image[0] != (byte) 0x89 || image[1] != 'P') error = "invalid-png";
            reply.put("ok", error == null);
            if (error != null) reply.put("errorCode", error); else clipboardImage = image;
            System.out.println("clipboard image " + image.length + " bytes: " + (error == null ? "written" : error));
            peer.reply(channel, json(reply));
            return;
        }
        if (!"arc-transfer".equals(label) || !"public-transfer-request".equals(message.get("type"))) return;
        String operation = (String) message.get("operation");
        Map<String, Object> payload = (Map<String, Object>) message.get("payload");
        reply.put("type", "public-transfer-response");
        reply.put("operation", operation);
        Object result;
        try {
            result = switch (operation) {
                case "list" -> listShared(payload.get("cursor") instanceof Double d ? d.intValue() : 0);
                case "upload.create" -> createUpload(payload);
                case "upload.chunk" -> uploadChunk(payload);
                default -> throw new IllegalArgumentException("invalid-transfer-request");
            };
            reply.put("ok", true);
            reply.put("result", result);
        } catch (RuntimeException e) {
            reply.put("ok", false);
            reply.put("errorCode", e.getMessage());
        }
        System.out.println("transfer " + operation + ": " + (reply.get("ok").equals(true) ? "ok" : reply.get("errorCode")));
        peer.reply(channel, json(reply));
    }

    private Map<String, Object> listShared(int cursor) {
        List<String> names = new ArrayList<>(new TreeMap<>(sharedFolder).keySet());
        List<Object> entries = new ArrayList<>();
        for (String name : names.subList(Math.min(cursor, names.size()), Math.min(cursor + 32, names.size()))) {
            byte[] bytes = sharedFolder.get(name);
            entries.add(new TreeMap<>(Map.of("id", "file_" + sha256(utf8(name)).substring(0, 16), "kind", "file", "name", name,
                "relativePath", name, "size", bytes.length, "modifiedAt", createdAt, "sha256", sha256(bytes))));
        }
        Map<String, Object> page = new TreeMap<>();
        page.put("protocolVersion", 5);
        page.put("rootName", "共享文件夹");
        page.put("path", "");
        page.put("maxFileBytes", maxFileBytes);
        page.put("chunkBytes", 45056);
        page.put("entries", entries);
        page.put("nextCursor", cursor + 32 < names.size() ? cursor + 32 : null);
        return page;
    }

    private Map<String, Object> createUpload(Map<String, Object> request) {
        String name = request.get("name") instanceof String n ? n : "";
        long size = request.get("size") instanceof Double d ? d.longValue() : -1;
        if (name.isBlank() || name.contains("/") || name.contains("\\") || name.startsWith(".") || size < 0 || !"upload".equals(request.get("direction"))) {
            throw new IllegalArgumentException("invalid-transfer-request");
        }
        if (size > maxFileBytes) throw new IllegalArgumentException("transfer-too-large");
        Map<String, Object> upload = new TreeMap<>();
        upload.put("id", "transfer_" + UUID.randomUUID().toString().replace("-", ""));
        upload.put("direction", "upload");
        upload.put("requestedName", name);
        upload.put("requestedRelativePath", name);
        upload.put("size", size);
        upload.put("receivedBytes", 0L);
        upload.put("expectedSha256", request.get("sha256"));
        upload.put("status", "receiving");
        upload.put("createdAt", INSTANT.format(Instant.now()));
        upload.put("updatedAt", upload.get("createdAt"));
        upload.put("data", new java.io.ByteArrayOutputStream());
        uploads.put((String) upload.get("id"), upload);
        return size == 0 ? uploadChunk(Map.of("transferId", upload.get("id"), "offset", 0.0, "dataBase64", "")) : session(upload);
    }

    private Map<String, Object> uploadChunk(Map<String, Object> chunk) {
        Map<String, Object> upload = uploads.get(chunk.get("transferId"));
        if (upload == null) throw new IllegalArgumentException("transfer-not-found");
        java.io.ByteArrayOutputStream data = (java.io.ByteArrayOutputStream) upload.get("data");
        if (!(chunk.get("offset") instanceof Double offset) || offset.longValue() != data.size()) throw new IllegalArgumentException("transfer-conflict");
        data.writeBytes(Base64.getDecoder().decode((String) chunk.get("dataBase64")));
        long size = (Long) upload.get("size");
        if (data.size() > size) throw new IllegalArgumentException("transfer-failed");
        upload.put("receivedBytes", (long) data.size());
        upload.put("updatedAt", INSTANT.format(Instant.now()));
        if (data.size() == size) {
            uploads.remove(upload.get("id"));
            byte[] bytes = data.toByteArray();
            if (!sha256(bytes).equals(upload.get("expectedSha256"))) throw new IllegalArgumentException("transfer-failed");
            String name = (String) upload.get("requestedName");
            sharedFolder.put(name, bytes);
            upload.put("storedName", name);
            upload.put("storedRelativePath", name);
            upload.put("actualSha256", sha256(bytes));
            upload.put("status", "completed");
            upload.put("completedAt", upload.get("updatedAt"));
            System.out.println("received file " + name + " (" + bytes.length + " bytes)");
        }
        return session(upload);
    }

    private static Map<String, Object> session(Map<String, Object> upload) {
        Map<String, Object> session = new TreeMap<>(upload);
        session.remove("data");
        return new TreeMap<>(Map.of("protocolVersion", 5, "session", session));
    }

    private static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.out.println("usage: java stubs/standin/LanHost.java <deviceId> <displayName> [discoveryPort] [group] [httpPort] [relayUrl]");
            return;
        }
        LanHost host = new LanHost(args[0], args[1], args.length > 2 ? Integer.parseInt(args[2]) : 43126,
            args.length > 3 ? args[3] : "239.255.43.126", args.length > 4 ? Integer.parseInt(args[4]) : 0);
        if (args.length > 5) host.connectRelay(args[5]);
        System.out.println("LAN host stand-in " + args[0] + " on UDP " + host.discoveryPort() + ", HTTP " + host.httpPort()
            + (host.loopback ? " (loopback: announced to 127.0.0.1:" + host.announcePort + ")" : ""));
        if (System.getProperty("standin.account") != null) host.openHostBinding(System.getProperty("standin.account"));
    }
}
