package app.session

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
}
