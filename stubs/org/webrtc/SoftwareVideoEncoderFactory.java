/*
 * Stand-in (stubs/): org.webrtc.SoftwareVideoEncoderFactory, since the served class loads WebRTC's native software
 * codecs, which do not load on the JVM (DefaultVideoEncoderFactory makes one). It replaces the served class in the
 * build. The app sends no video, so there is no software encoder to offer.
 */
package org.webrtc;

public class SoftwareVideoEncoderFactory implements VideoEncoderFactory {
    @Override
    public VideoEncoder createEncoder(VideoCodecInfo info) { return null; }

    @Override
    public VideoCodecInfo[] getSupportedCodecs() { return new VideoCodecInfo[0]; }
}
