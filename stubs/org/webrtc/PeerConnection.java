/*
 * Stand-in (stubs/): org.webrtc.PeerConnection, since the served class needs WebRTC's native library, which does not
 * load on the JVM. It replaces the served class in the build, with the members the app calls, and does their work in
 * the plainest form: the offerer listens on a TCP port and its SDP lists that endpoint as host candidates (one for
 * each local IPv4 address); the answerer connects to one of them (TcpLink). Over that link the data channels carry
 * their messages and the video sections carry the peer's frames (I420 planes), which each receiving transceiver's
 * VideoTrack hands to its sinks. ICE servers are accepted and not used. getStats reports what the link counted.
 */
package org.webrtc;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PeerConnection {
    public enum AdapterType { UNKNOWN, ETHERNET, WIFI, CELLULAR, VPN, LOOPBACK, ADAPTER_TYPE_ANY }

    public enum IceGatheringState { NEW, GATHERING, COMPLETE }

    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }

    public enum PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED }

    public enum TlsCertPolicy { TLS_CERT_POLICY_SECURE, TLS_CERT_POLICY_INSECURE_NO_CHECK }

    public enum IceTransportsType { NONE, RELAY, NOHOST, ALL }

    public enum BundlePolicy { BALANCED, MAXBUNDLE, MAXCOMPAT }

    public enum RtcpMuxPolicy { NEGOTIATE, REQUIRE }

    public enum ContinualGatheringPolicy { GATHER_ONCE, GATHER_CONTINUALLY }

    public enum KeyType { RSA, ECDSA }

    public enum SdpSemantics { PLAN_B, UNIFIED_PLAN }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        default void onStandardizedIceConnectionChange(IceConnectionState newState) {}

        default void onConnectionChange(PeerConnectionState newState) {}

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {}

        default void onRemoveTrack(RtpReceiver receiver) {}

        default void onTrack(RtpTransceiver transceiver) {}
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;
        public final TlsCertPolicy tlsCertPolicy;
        public final String hostname;

        private IceServer(List<String> urls, String username, String password, TlsCertPolicy policy, String hostname) {
            this.urls = urls;
            this.username = username;
            this.password = password;
            this.tlsCertPolicy = policy;
            this.hostname = hostname;
        }

        public static Builder builder(String url) { return new Builder(Collections.singletonList(url)); }

        public static Builder builder(List<String> urls) { return new Builder(urls); }

        @Override
        public String toString() { return urls + " [" + username + "]"; }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";
            private TlsCertPolicy tlsCertPolicy = TlsCertPolicy.TLS_CERT_POLICY_SECURE;
            private String hostname = "";

            Builder(List<String> urls) { this.urls = new ArrayList<>(urls); }

            public Builder setUsername(String username) { this.username = username; return this; }

            public Builder setPassword(String password) { this.password = password; return this; }

            public Builder setTlsCertPolicy(TlsCertPolicy policy) { this.tlsCertPolicy = policy; return this; }

            public Builder setHostname(String hostname) { this.hostname = hostname; return this; }

            public IceServer createIceServer() { return new IceServer(urls, username, password, tlsCertPolicy, hostname); }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public BundlePolicy bundlePolicy = BundlePolicy.BALANCED;
        public RtcpMuxPolicy rtcpMuxPolicy = RtcpMuxPolicy.REQUIRE;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public KeyType keyType = KeyType.ECDSA;
        public int iceCandidatePoolSize;

        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = iceServers; }
    }

    private static final String DATA = "application";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Observer observer;
    private RTCConfiguration configuration;
    private final ExecutorService signaling = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "standin-pc-signaling");
        thread.setDaemon(true);
        return thread;
    });
    /** The media sections in creation order: an RtpTransceiver, or DATA for the data channels' section. */
    private final List<Object> sections = new CopyOnWriteArrayList<>();
    private final List<RtpTransceiver> transceivers = new CopyOnWriteArrayList<>();
    private final Map<Integer, DataChannel> ownChannels = new ConcurrentHashMap<>();
    private final Map<Integer, DataChannel> peerChannels = new ConcurrentHashMap<>();
    private final String localUfrag = token(8);
    private final String localPwd = token(24);
    private final List<String> localCandidates = new CopyOnWriteArrayList<>();
    private final List<InetSocketAddress> remoteCandidates = new CopyOnWriteArrayList<>();
    private int nextChannelId;
    private int nextMid;
    private String localSdp;
    private SessionDescription.Type localType;
    private SessionDescription remoteDescription;
    private String remoteUfrag;
    private ServerSocket listener;
    private volatile TcpLink link;
    private volatile boolean connecting;
    private volatile boolean closed;
    private volatile long roundTripNanos = -1;
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private volatile IceGatheringState gatheringState = IceGatheringState.NEW;
    private volatile IceConnectionState iceState = IceConnectionState.NEW;
    private volatile PeerConnectionState connectionState = PeerConnectionState.NEW;

    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.configuration = configuration;
        this.observer = observer;
    }

    /** The served API's constructor over a native factory: a peer connection with no configuration and no observer. */
    public PeerConnection(NativePeerConnectionFactory factory) {
        this(null, null);
    }

    // ---- SDP ----

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed) { sdpObserver.onCreateFailure("peer connection closed"); return; }
            // Each section takes the next mid, in the order the sections were made.
            for (Object section : sections) {
                if (section == DATA) {
                    if (dataMid == null) dataMid = Integer.toString(nextMid++);
                } else if (((RtpTransceiver) section).mid == null) {
                    ((RtpTransceiver) section).mid = Integer.toString(nextMid++);
                }
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp()));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        signaling.execute(() -> {
            if (closed || remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
                sdpObserver.onCreateFailure("no remote offer to answer");
                return;
            }
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp()));
        });
    }

    private String dataMid;

    /** The local SDP: one section per transceiver and one for the data channels, in the order they were made. */
    private String buildSdp() {
        StringBuilder sdp = new StringBuilder();
        sdp.append("v=0\r\no=- ").append(Math.abs(RANDOM.nextLong() >> 2)).append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
        StringBuilder bundle = new StringBuilder("a=group:BUNDLE");
        for (Object section : sections) bundle.append(' ').append(section == DATA ? dataMid : ((RtpTransceiver) section).mid);
        sdp.append(bundle).append("\r\na=msid-semantic: WMS\r\n");
        sdp.append("a=ice-ufrag:").append(localUfrag).append("\r\na=ice-pwd:").append(localPwd).append("\r\n");
        for (Object section : sections) {
            if (section == DATA) {
                sdp.append("m=application 9 UDP/DTLS/SCTP webrtc-datachannel\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(dataMid)
                    .append("\r\na=sctp-port:5000\r\n");
            } else {
                RtpTransceiver t = (RtpTransceiver) section;
                sdp.append("m=").append(t.getMediaType() == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO ? "video" : "audio")
                    .append(" 9 UDP/TLS/RTP/SAVPF 96\r\nc=IN IP4 0.0.0.0\r\na=mid:").append(t.mid).append("\r\n")
                    .append("a=").append(directionAttribute(t.getDirection())).append("\r\n")
                    .append("a=rtpmap:96 raw/90000\r\na=fmtp:96 sampling=YCbCr-4:2:0;depth=8\r\n");
            }
        }
        return sdp.toString();
    }

    private static String directionAttribute(RtpTransceiver.RtpTransceiverDirection direction) {
        switch (direction) {
            case SEND_RECV: return "sendrecv";
            case SEND_ONLY: return "sendonly";
            case RECV_ONLY: return "recvonly";
            default: return "inactive";
        }
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            if (closed) { sdpObserver.onSetFailure("peer connection closed"); return; }
            localSdp = description.description;
            localType = description.type;
            if (description.type == SessionDescription.Type.OFFER) {
                setSignaling(SignalingState.HAVE_LOCAL_OFFER);
                try {
                    gather();
                } catch (IOException e) {
                    sdpObserver.onSetFailure("cannot listen: " + e.getMessage());
                    return;
                }
                sdpObserver.onSetSuccess();
            } else {
                setSignaling(SignalingState.STABLE);
                sdpObserver.onSetSuccess();
                setGathering(IceGatheringState.GATHERING);
                setGathering(IceGatheringState.COMPLETE);
                connectToPeer();
            }
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        signaling.execute(() -> {
            if (closed) { sdpObserver.onSetFailure("peer connection closed"); return; }
            remoteDescription = description;
            List<String[]> media = new ArrayList<>();
            for (String raw : description.description.split("\r?\n")) {
                String line = raw.trim();
                if (line.startsWith("a=ice-ufrag:")) remoteUfrag = line.substring(12);
                else if (line.startsWith("m=")) media.add(new String[] {line.substring(2, line.indexOf(' ')), null, "sendrecv"});
                else if (line.startsWith("a=mid:") && !media.isEmpty()) media.get(media.size() - 1)[1] = line.substring(6);
                else if (line.matches("a=(sendrecv|sendonly|recvonly|inactive)") && !media.isEmpty()) media.get(media.size() - 1)[2] = line.substring(2);
                else if (line.startsWith("a=candidate:")) addCandidate(line.substring(2));
            }
            List<RtpTransceiver> sending = new ArrayList<>();
            if (description.type == SessionDescription.Type.OFFER) {
                setSignaling(SignalingState.HAVE_REMOTE_OFFER);
                for (String[] section : media) {
                    if (section[0].equals(DATA)) {
                        if (!sections.contains(DATA)) sections.add(DATA);
                        dataMid = section[1];
                        continue;
                    }
                    RtpTransceiver t = new RtpTransceiver(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO,
                        reverse(section[2]), "track-" + section[1]);
                    t.mid = section[1];
                    transceivers.add(t);
                    sections.add(t);
                    if (section[2].startsWith("send")) sending.add(t);
                }
            } else {
                setSignaling(SignalingState.STABLE);
                for (String[] section : media) {
                    RtpTransceiver t = transceiver(section[1]);
                    if (t != null && section[2].startsWith("send")) {
                        t.currentDirection = reverse(section[2]);
                        sending.add(t);
                    }
                }
            }
            // The remote tracks are announced before the description's success, as WebRTC does.
            for (RtpTransceiver t : sending) {
                observer.onAddTrack(t.getReceiver(), new MediaStream[0]);
                observer.onTrack(t);
            }
            sdpObserver.onSetSuccess();
            if (localType == SessionDescription.Type.ANSWER) connectToPeer();
        });
    }

    private static RtpTransceiver.RtpTransceiverDirection reverse(String direction) {
        switch (direction) {
            case "sendonly": return RtpTransceiver.RtpTransceiverDirection.RECV_ONLY;
            case "recvonly": return RtpTransceiver.RtpTransceiverDirection.SEND_ONLY;
            case "inactive": return RtpTransceiver.RtpTransceiverDirection.INACTIVE;
            default: return RtpTransceiver.RtpTransceiverDirection.SEND_RECV;
        }
    }

    public SessionDescription getLocalDescription() {
        String sdp = localSdp;
        if (sdp == null) return null;
        if (!localCandidates.isEmpty()) {
            // The gathered candidates go after the first section's mid line.
            int mid = sdp.indexOf("a=mid:");
            int end = mid < 0 ? sdp.length() : sdp.indexOf("\r\n", mid) + 2;
            StringBuilder lines = new StringBuilder();
            for (String candidate : localCandidates) lines.append("a=").append(candidate).append("\r\n");
            sdp = sdp.substring(0, end) + lines + sdp.substring(end);
        }
        return new SessionDescription(localType, sdp);
    }

    public SessionDescription getRemoteDescription() { return remoteDescription; }

    public boolean setConfiguration(RTCConfiguration configuration) {
        if (closed) return false;
        this.configuration = configuration;
        return true;
    }

    public void restartIce() {}

    // ---- ICE ----

    /** The offerer listens on every interface; its candidates are the local IPv4 addresses, loopback last. */
    private void gather() throws IOException {
        if (listener != null) return;
        listener = new ServerSocket();
        listener.bind(new InetSocketAddress(0));
        int port = listener.getLocalPort();
        setGathering(IceGatheringState.GATHERING);
        List<String> addresses = new ArrayList<>();
        for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nic.isUp() || nic.isLoopback()) continue;
            for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                if (address instanceof Inet4Address) addresses.add(address.getHostAddress());
            }
        }
        addresses.add("127.0.0.1");
        int priority = 2105524479;
        for (String address : addresses) {
            String candidate = "candidate:" + (localCandidates.size() + 1) + " 1 tcp " + (priority--) + " " + address + " "
                + port + " typ host tcptype passive";
            localCandidates.add(candidate);
            observer.onIceCandidate(new IceCandidate(firstMid(), 0, candidate));
        }
        setGathering(IceGatheringState.COMPLETE);
        Thread accept = new Thread(this::acceptPeer, "standin-pc-accept");
        accept.setDaemon(true);
        accept.start();
    }

    private String firstMid() {
        if (sections.isEmpty()) return "0";
        Object first = sections.get(0);
        return first == DATA ? dataMid : ((RtpTransceiver) first).mid;
    }

    /** Takes the first connection whose hello names this offer's ufrag. */
    private void acceptPeer() {
        ServerSocket server = listener;
        while (!closed && link == null) {
            try {
                Socket socket = server.accept();
                socket.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = in.readInt();
                byte[] frame = new byte[Math.min(Math.max(length, 1), 4096)];
                in.readFully(frame);
                DataInputStream hello = new DataInputStream(new java.io.ByteArrayInputStream(frame, 1, frame.length - 1));
                if (frame[0] != TcpLink.HELLO || !localUfrag.equals(hello.readUTF())) {
                    socket.close();
                    continue;
                }
                socket.setSoTimeout(0);
                attach(new TcpLink(socket));
            } catch (IOException e) {
                if (closed) return;
            }
        }
    }

    private void addCandidate(String sdp) {
        String[] parts = sdp.split(" ");
        if (parts.length < 8 || !parts[2].equalsIgnoreCase("tcp")) return;
        InetSocketAddress address = new InetSocketAddress(parts[4], Integer.parseInt(parts[5]));
        if (!remoteCandidates.contains(address)) remoteCandidates.add(address);
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        addCandidate(candidate.sdp.startsWith("a=") ? candidate.sdp.substring(2) : candidate.sdp);
        if (localType == SessionDescription.Type.ANSWER) signaling.execute(this::connectToPeer);
        return true;
    }

    public void addIceCandidate(IceCandidate candidate, AddIceObserver addIceObserver) {
        if (addIceCandidate(candidate)) addIceObserver.onAddSuccess();
        else addIceObserver.onAddFailure("peer connection closed");
    }

    public boolean removeIceCandidates(IceCandidate[] candidates) { return !closed; }

    /** The answerer tries the offerer's candidates in order, once it has both descriptions. */
    private void connectToPeer() {
        if (closed || link != null || connecting || remoteDescription == null || remoteUfrag == null) return;
        connecting = true;
        setIce(IceConnectionState.CHECKING);
        setConnection(PeerConnectionState.CONNECTING);
        List<InetSocketAddress> candidates = new ArrayList<>(remoteCandidates);
        Thread connect = new Thread(() -> {
            for (InetSocketAddress candidate : candidates) {
                if (closed) return;
                Socket socket = new Socket();
                try {
                    socket.connect(candidate, 3000);
                    TcpLink opened = new TcpLink(socket);
                    opened.send(TcpLink.HELLO, out -> { out.writeUTF(remoteUfrag); out.writeUTF(localUfrag); });
                    attach(opened);
                    return;
                } catch (IOException e) {
                    try { socket.close(); } catch (IOException ignored) { }
                }
            }
            connecting = false;
            if (link == null && !closed && candidates.size() == remoteCandidates.size()) {
                setIce(IceConnectionState.FAILED);
                setConnection(PeerConnectionState.FAILED);
            } else if (!closed) {
                signaling.execute(this::connectToPeer);
            }
        }, "standin-pc-connect");
        connect.setDaemon(true);
        connect.start();
    }

    private void attach(TcpLink opened) {
        if (closed || link != null) { opened.close(); return; }
        link = opened;
        opened.start("standin-pc-link", new TcpLink.Listener() {
            @Override
            public void onFrame(int type, DataInputStream body) throws IOException { receive(type, body); }

            @Override
            public void onClosed() { linkLost(opened); }
        });
        setIce(IceConnectionState.CHECKING);
        setConnection(PeerConnectionState.CONNECTING);
        setIce(IceConnectionState.CONNECTED);
        setConnection(PeerConnectionState.CONNECTED);
        for (DataChannel channel : ownChannels.values()) announce(channel);
        Thread ping = new Thread(() -> {
            while (!closed && link == opened && !opened.isClosed()) {
                long now = System.nanoTime();
                opened.send(TcpLink.PING, out -> out.writeLong(now));
                try { Thread.sleep(1000); } catch (InterruptedException e) { return; }
            }
        }, "standin-pc-ping");
        ping.setDaemon(true);
        ping.start();
    }

    private void linkLost(TcpLink lost) {
        if (closed || link != lost) return;
        for (DataChannel channel : allChannels()) channel.setState(DataChannel.State.CLOSED);
        setIce(IceConnectionState.DISCONNECTED);
        setConnection(PeerConnectionState.DISCONNECTED);
        setIce(IceConnectionState.FAILED);
        setConnection(PeerConnectionState.FAILED);
    }

    private void receive(int type, DataInputStream in) throws IOException {
        switch (type) {
            case TcpLink.OPEN: {
                int id = in.readInt();
                String label = in.readUTF();
                DataChannel.Init init = new DataChannel.Init();
                init.ordered = in.readBoolean();
                init.protocol = in.readUTF();
                DataChannel channel = new DataChannel(this, label, id, false, init);
                channel.setState(DataChannel.State.OPEN);
                peerChannels.put(id, channel);
                observer.onDataChannel(channel);
                break;
            }
            case TcpLink.MESSAGE: {
                boolean senderMade = in.readBoolean();
                DataChannel channel = (senderMade ? peerChannels : ownChannels).get(in.readInt());
                boolean binary = in.readBoolean();
                byte[] data = in.readAllBytes();
                if (channel != null) channel.deliver(new DataChannel.Buffer(ByteBuffer.wrap(data), binary));
                break;
            }
            case TcpLink.CLOSE: {
                boolean senderMade = in.readBoolean();
                DataChannel channel = (senderMade ? peerChannels : ownChannels).remove(in.readInt());
                if (channel != null) channel.setState(DataChannel.State.CLOSED);
                break;
            }
            case TcpLink.VIDEO: {
                RtpTransceiver t = transceiver(in.readUTF());
                int width = in.readInt();
                int height = in.readInt();
                long timestampNs = in.readLong();
                byte[] planes = in.readAllBytes();
                if (t != null && t.getReceiver().track() instanceof VideoTrack) {
                    ((VideoTrack) t.getReceiver().track()).receive(width, height, timestampNs, planes);
                }
                break;
            }
            case TcpLink.PING: {
                long sent = in.readLong();
                TcpLink current = link;
                if (current != null) current.send(TcpLink.PONG, out -> out.writeLong(sent));
                break;
            }
            case TcpLink.PONG:
                roundTripNanos = System.nanoTime() - in.readLong();
                break;
            default:
                break;
        }
    }

    private RtpTransceiver transceiver(String mid) {
        for (RtpTransceiver t : transceivers) if (mid != null && mid.equals(t.mid)) return t;
        return null;
    }

    // ---- data channels ----

    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) return null;
        if (!sections.contains(DATA)) sections.add(DATA);
        int id = init.negotiated ? init.id : nextChannelId++;
        DataChannel channel = new DataChannel(this, label, id, true, init);
        ownChannels.put(id, channel);
        if (link != null) announce(channel);
        return channel;
    }

    private void announce(DataChannel channel) {
        TcpLink current = link;
        if (current == null || channel.state() != DataChannel.State.CONNECTING) return;
        DataChannel.Init init = channel.init;
        if (current.send(TcpLink.OPEN, out -> {
            out.writeInt(channel.id());
            out.writeUTF(channel.label());
            out.writeBoolean(init.ordered);
            out.writeUTF(init.protocol == null ? "" : init.protocol);
        })) channel.setState(DataChannel.State.OPEN);
    }

    boolean sendOnChannel(DataChannel channel, DataChannel.Buffer buffer) {
        TcpLink current = link;
        if (current == null) return false;
        ByteBuffer data = buffer.data.duplicate();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        return current.send(TcpLink.MESSAGE, out -> {
            out.writeBoolean(channel.madeHere);
            out.writeInt(channel.id());
            out.writeBoolean(buffer.binary);
            out.write(bytes);
        });
    }

    void closeChannel(DataChannel channel) {
        (channel.madeHere ? ownChannels : peerChannels).remove(channel.id());
        TcpLink current = link;
        if (current != null) current.send(TcpLink.CLOSE, out -> { out.writeBoolean(channel.madeHere); out.writeInt(channel.id()); });
    }

    private List<DataChannel> allChannels() {
        List<DataChannel> all = new ArrayList<>(ownChannels.values());
        all.addAll(peerChannels.values());
        return all;
    }

    // ---- media ----

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType, RtpTransceiver.RtpTransceiverInit init) {
        RtpTransceiver t = new RtpTransceiver(mediaType, init == null ? RtpTransceiver.RtpTransceiverDirection.SEND_RECV
            : init.direction, "track-" + transceivers.size());
        transceivers.add(t);
        sections.add(t);
        return t;
    }

    public RtpTransceiver addTransceiver(MediaStreamTrack.MediaType mediaType) {
        return addTransceiver(mediaType, null);
    }

    public List<RtpTransceiver> getTransceivers() { return new ArrayList<>(transceivers); }

    public List<RtpReceiver> getReceivers() {
        List<RtpReceiver> receivers = new ArrayList<>();
        for (RtpTransceiver t : transceivers) receivers.add(t.getReceiver());
        return receivers;
    }

    public List<RtpSender> getSenders() {
        List<RtpSender> senders = new ArrayList<>();
        for (RtpTransceiver t : transceivers) senders.add(t.getSender());
        return senders;
    }

    // ---- state ----

    public SignalingState signalingState() { return signalingState; }

    public IceGatheringState iceGatheringState() { return gatheringState; }

    public IceConnectionState iceConnectionState() { return iceState; }

    public PeerConnectionState connectionState() { return connectionState; }

    private void setSignaling(SignalingState state) {
        if (signalingState == state) return;
        signalingState = state;
        observer.onSignalingChange(state);
    }

    private void setGathering(IceGatheringState state) {
        if (gatheringState == state) return;
        gatheringState = state;
        observer.onIceGatheringChange(state);
    }

    private synchronized void setIce(IceConnectionState state) {
        if (iceState == state || iceState == IceConnectionState.CLOSED) return;
        iceState = state;
        observer.onIceConnectionChange(state);
        observer.onStandardizedIceConnectionChange(state);
    }

    private synchronized void setConnection(PeerConnectionState state) {
        if (connectionState == state || connectionState == PeerConnectionState.CLOSED) return;
        connectionState = state;
        observer.onConnectionChange(state);
    }

    /** Reports what the link and the receivers counted: the transport, its one candidate pair, each video receiver. */
    public void getStats(RTCStatsCollectorCallback callback) {
        signaling.execute(() -> callback.onStatsDelivered(stats()));
    }

    private RTCStatsReport stats() {
        long now = System.currentTimeMillis() * 1000;
        Map<String, RTCStats> report = new LinkedHashMap<>();
        TcpLink current = link;
        Map<String, Object> transport = new HashMap<>();
        transport.put("bytesSent", current == null ? 0L : current.bytesSent);
        transport.put("bytesReceived", current == null ? 0L : current.bytesReceived);
        transport.put("dtlsState", current == null ? (closed ? "closed" : "new") : "connected");
        transport.put("iceState", iceState.name().toLowerCase());
        if (current != null) {
            transport.put("selectedCandidatePairId", "CP1");
            Map<String, Object> pair = new HashMap<>();
            pair.put("transportId", "T01");
            pair.put("localCandidateId", "L1");
            pair.put("remoteCandidateId", "R1");
            pair.put("state", "succeeded");
            pair.put("nominated", true);
            pair.put("bytesSent", current.bytesSent);
            pair.put("bytesReceived", current.bytesReceived);
            if (roundTripNanos >= 0) pair.put("currentRoundTripTime", roundTripNanos / 1e9);
            report.put("CP1", new RTCStats(now, "candidate-pair", "CP1", pair));
            report.put("L1", new RTCStats(now, "local-candidate", "L1", candidate(current.localAddress(), current.localPort())));
            report.put("R1", new RTCStats(now, "remote-candidate", "R1", candidate(current.remoteAddress(), current.remotePort())));
        }
        report.put("T01", new RTCStats(now, "transport", "T01", transport));
        boolean codec = false;
        for (RtpTransceiver t : transceivers) {
            MediaStreamTrack track = t.getReceiver().track();
            if (!(track instanceof VideoTrack) || ((VideoTrack) track).framesReceived == 0) continue;
            VideoTrack video = (VideoTrack) track;
            Map<String, Object> inbound = new HashMap<>();
            inbound.put("kind", "video");
            inbound.put("mediaType", "video");
            inbound.put("mid", t.mid);
            inbound.put("trackIdentifier", video.id());
            inbound.put("transportId", "T01");
            inbound.put("codecId", "CIT96");
            inbound.put("ssrc", (long) (t.mid.hashCode() & 0x7fffffff));
            inbound.put("framesReceived", video.framesReceived);
            inbound.put("framesDecoded", video.framesReceived);
            inbound.put("keyFramesDecoded", video.framesReceived);
            inbound.put("packetsReceived", video.framesReceived);
            inbound.put("packetsLost", 0);
            inbound.put("jitter", 0.0);
            inbound.put("bytesReceived", video.bytesReceived);
            inbound.put("frameWidth", video.frameWidth);
            inbound.put("frameHeight", video.frameHeight);
            inbound.put("framesPerSecond", video.framesPerSecond());
            inbound.put("totalDecodeTime", video.decodeNanos / 1e9);
            inbound.put("decoderImplementation", "stand-in raw I420");
            report.put("IT" + t.mid, new RTCStats(now, "inbound-rtp", "IT" + t.mid, inbound));
            codec = true;
        }
        if (codec) {
            Map<String, Object> members = new HashMap<>();
            members.put("mimeType", "video/raw");
            members.put("payloadType", 96L);
            members.put("clockRate", 90000L);
            members.put("transportId", "T01");
            report.put("CIT96", new RTCStats(now, "codec", "CIT96", members));
        }
        return new RTCStatsReport(now, report);
    }

    private static Map<String, Object> candidate(String address, int port) {
        Map<String, Object> members = new HashMap<>();
        members.put("transportId", "T01");
        members.put("address", address);
        members.put("ip", address);
        members.put("port", port);
        members.put("protocol", "tcp");
        members.put("candidateType", "host");
        return members;
    }

    public void close() {
        if (closed) return;
        closed = true;
        TcpLink current = link;
        if (current != null) current.close();
        try {
            if (listener != null) listener.close();
        } catch (IOException ignored) {
        }
        for (DataChannel channel : allChannels()) channel.setState(DataChannel.State.CLOSED);
        for (RtpTransceiver t : transceivers) t.getReceiver().track().end();
        synchronized (this) {
            iceState = IceConnectionState.CLOSED;
            connectionState = PeerConnectionState.CLOSED;
            if (observer != null) {
                observer.onIceConnectionChange(IceConnectionState.CLOSED);
                observer.onConnectionChange(PeerConnectionState.CLOSED);
            }
        }
        signalingState = SignalingState.CLOSED;
        observer.onSignalingChange(SignalingState.CLOSED);
        signaling.shutdown();
    }

    public void dispose() {
        close();
        try {
            signaling.awaitTermination(1, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static String token(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(b).replace('-', 'a').replace('_', 'b');
    }
}
