/*
 * Stand-in (stubs/): org.webrtc.PeerConnectionDependencies of the WebRTC fork that the app is built against. The
 * served io.github.webrtc-sdk:android AAR has this class without setPortAllocatorFactory; this copy adds it and keeps
 * the members the app calls. It replaces the served class in the build.
 */
package org.webrtc;

public final class PeerConnectionDependencies {
    private final PeerConnection.Observer observer;
    private final SSLCertificateVerifier sslCertificateVerifier;
    private final PeerConnectionFactory.IceTransportOwner portAllocatorFactory;

    private PeerConnectionDependencies(PeerConnection.Observer observer, SSLCertificateVerifier sslCertificateVerifier,
                                       PeerConnectionFactory.IceTransportOwner portAllocatorFactory) {
        this.observer = observer;
        this.sslCertificateVerifier = sslCertificateVerifier;
        this.portAllocatorFactory = portAllocatorFactory;
    }

    public static Builder builder(PeerConnection.Observer observer) {
        return new Builder(observer);
    }

    PeerConnection.Observer getObserver() {
        return observer;
    }

    SSLCertificateVerifier getSSLCertificateVerifier() {
        return sslCertificateVerifier;
    }

    /** The ICE transport owner whose port allocator the peer connection uses, or null for the factory's own. */
    PeerConnectionFactory.IceTransportOwner getPortAllocatorFactory() {
        return portAllocatorFactory;
    }

    public static class Builder {
        private final PeerConnection.Observer observer;
        private SSLCertificateVerifier sslCertificateVerifier;
        private PeerConnectionFactory.IceTransportOwner portAllocatorFactory;

        private Builder(PeerConnection.Observer observer) {
            this.observer = observer;
        }

        public Builder setSSLCertificateVerifier(SSLCertificateVerifier sslCertificateVerifier) {
            this.sslCertificateVerifier = sslCertificateVerifier;
            return this;
        }

        /** Hands the peer connection an owner's ICE transports, so that they outlive the connection (standby reuse). */
        public Builder setPortAllocatorFactory(PeerConnectionFactory.IceTransportOwner owner) {
            this.portAllocatorFactory = owner;
            return this;
        }

        public PeerConnectionDependencies createPeerConnectionDependencies() {
            return new PeerConnectionDependencies(observer, sslCertificateVerifier, portAllocatorFactory);
        }
    }
}
