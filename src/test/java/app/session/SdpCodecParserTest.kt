package app.session

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SdpCodecParserTest {
    @Test
    fun h265NeedsMainProfileAndAnAllowedLevel() {
        val main = mapOf("profile-id" to "1", "tier-flag" to "0", "level-id" to "150")
        assertTrue(SdpCodecParser.isSupportedH265Format(main, highLevelOnly = false))
        assertFalse(SdpCodecParser.isSupportedH265Format(main, highLevelOnly = true))
        assertTrue(SdpCodecParser.isSupportedH265Format(main + ("level-id" to "153"), highLevelOnly = true))
        assertFalse(SdpCodecParser.isSupportedH265Format(main + ("profile-id" to "2"), highLevelOnly = false))
        assertFalse(SdpCodecParser.isSupportedH265Format(main - "tier-flag", highLevelOnly = false))
    }

    @Test
    fun videoCodecsAreReadFromTheVideoSectionWithTheirParameters() {
        val sdp = listOf(
            "v=0", "o=- 1 2 IN IP4 127.0.0.1", "s=-", "t=0 0",
            "m=video 9 UDP/TLS/RTP/SAVPF 96 97 98", "a=rtpmap:96 VP8/90000", "a=rtpmap:97 H264/90000",
            "a=fmtp:97 level-asymmetry-allowed=1;packetization-mode=1;profile-level-id=42e01f",
            "a=rtpmap:98 H265/90000", "a=fmtp:98 profile-id=1;tier-flag=0;level-id=150",
            "m=application 9 UDP/DTLS/SCTP webrtc-datachannel", "a=fmtp:97 profile-level-id=640c1f",
        ).joinToString("\r\n")
        val codecs = SdpCodecParser.parseVideoCodecs(sdp)
        assertEquals(listOf("H264", "H265"), codecs.map { it.name })
        assertEquals("42e01f", codecs[0].params["profile-level-id"])
        assertEquals(mapOf("profile-id" to "1", "tier-flag" to "0", "level-id" to "150"), codecs[1].params)
    }
}
