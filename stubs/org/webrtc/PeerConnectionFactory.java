/*
 * Stand-in (stubs/): org.webrtc.PeerConnectionFactory of the WebRTC fork that the app is built against. No served
 * artifact has the fork's IceTransportOwner / IceTransportAuthority, and the served factory needs WebRTC's native
 * library, which does not load on the JVM; so this class replaces the served PeerConnectionFactory in the build, with
 * the members the app calls. Its peer connections are the stand-in PeerConnection (a TCP link between the peers);
 * initializing loads nothing. IceTransportOwner is plain Java state and works.
 */
package org.webrtc;

import android.content.Context;
import java.util.List;

public class PeerConnectionFactory {
    private static final String NATIVE_LIBRARY = "jingle_peerconnection_so";
    private static volatile InitializationOptions initialized;

    PeerConnectionFactory() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Records the options; the stand-in has no native library to load. */
    public static void initialize(InitializationOptions options) {
        initialized = options;
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return createPeerConnection(rtcConfig, PeerConnectionDependencies.builder(observer).createPeerConnectionDependencies());
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnectionDependencies dependencies) {
        return new PeerConnection(rtcConfig, dependencies.getObserver());
    }

    /** The stand-in receives video as raw I420 frames (payload type 96) and no audio. */
    public RtpCapabilities getRtpReceiverCapabilities(MediaStreamTrack.MediaType mediaType) {
        java.util.List<RtpCapabilities.CodecCapability> codecs = new java.util.ArrayList<>();
        if (mediaType == MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) {
            codecs.add(new RtpCapabilities.CodecCapability(96, "raw", mediaType, 90000, null, "video/raw",
                java.util.Map.of("sampling", "YCbCr-4:2:0", "depth", "8")));
        }
        return new RtpCapabilities(codecs, java.util.Collections.emptyList());
    }

    public void dispose() {
    }

    public static class Options {
        public int networkIgnoreMask;
        public boolean disableEncryption;
        public boolean disableNetworkMonitor;
    }

    public static class InitializationOptions {
        final Context applicationContext;
        final boolean enableInternalTracer;
        final String nativeLibraryName;

        private InitializationOptions(Context applicationContext, boolean enableInternalTracer, String nativeLibraryName) {
            this.applicationContext = applicationContext;
            this.enableInternalTracer = enableInternalTracer;
            this.nativeLibraryName = nativeLibraryName;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;
            private boolean enableInternalTracer;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public Builder setEnableInternalTracer(boolean enableInternalTracer) {
                this.enableInternalTracer = enableInternalTracer;
                return this;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext, enableInternalTracer, NATIVE_LIBRARY);
            }
        }
    }

    public static class Builder {
        private Options options;
        private VideoEncoderFactory videoEncoderFactory;
        private VideoDecoderFactory videoDecoderFactory;

        private Builder() {
        }

        public Builder setOptions(Options options) {
            this.options = options;
            return this;
        }

        public Builder setVideoEncoderFactory(VideoEncoderFactory videoEncoderFactory) {
            this.videoEncoderFactory = videoEncoderFactory;
            return this;
        }

        public Builder setVideoDecoderFactory(VideoDecoderFactory videoDecoderFactory) {
            this.videoDecoderFactory = videoDecoderFactory;
            return this;
        }

        public PeerConnectionFactory createPeerConnectionFactory() {
            if (initialized == null) throw new IllegalStateException("PeerConnectionFactory.initialize was not called");
            return new PeerConnectionFactory();
        }
    }

    /** Decides whether an owner's ICE transports may still be used (the session's permit is current). */
    public interface IceTransportAuthority {
        boolean isAuthorized();
    }

    /**
     * Owns the ICE transports (port allocator) of a peer connection, so that a standby connection can be handed to
     * the next session: {@link #activate} swaps the authority that guards them, {@link #close} ends them. Relay
     * credentials can be refreshed in place while the owner is open and authorized.
     */
    public static final class IceTransportOwner {
        private IceTransportAuthority authority;
        private boolean closed;
        private boolean iceRestarts;
        private String relayUsername;
        private String relayCredential;

        private IceTransportOwner(IceTransportAuthority authority) {
            this.authority = authority;
        }

        /** A new owner guarded by {@code authority}; null when the authority refuses from the start. */
        public static IceTransportOwner create(IceTransportAuthority authority) {
            return authority.isAuthorized() ? new IceTransportOwner(authority) : null;
        }

        /** Puts the transports under a new authority; false once closed or when the new authority refuses. */
        public synchronized boolean activate(IceTransportAuthority next) {
            if (closed || !next.isAuthorized()) return false;
            authority = next;
            return true;
        }

        /** Lets the transports survive ICE restarts; false once closed. */
        public synchronized boolean enableIceRestarts() {
            if (closed) return false;
            iceRestarts = true;
            return true;
        }

        /** Replaces the TURN username and credential; false once closed or no longer authorized. */
        public synchronized boolean refreshRelayCredential(String username, String credential) {
            if (closed || !authority.isAuthorized() || username == null || credential == null) return false;
            relayUsername = username;
            relayCredential = credential;
            return true;
        }

        /** The NAT probe's key/value report; null, as no native transport runs a probe here. */
        public synchronized String natDiagnostics() {
            return null;
        }

        public synchronized void close() {
            closed = true;
            relayUsername = null;
            relayCredential = null;
        }
    }
}
