/*
 * Stand-in (stubs/): org.webrtc.SoftwareVideoDecoderFactory, since the served class loads WebRTC's native software
 * codecs, which do not load on the JVM (DefaultVideoDecoderFactory makes one). It replaces the served class in the
 * build. The stand-in PeerConnection carries raw frames, so there is no software decoder to offer.
 */
package org.webrtc;

public class SoftwareVideoDecoderFactory implements VideoDecoderFactory {
    @Override
    public VideoDecoder createDecoder(VideoCodecInfo info) { return null; }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
