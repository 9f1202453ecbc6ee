package lan

import errors.ErrorCodeException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LanChannelTest {
    private val grant = "grant_" + "0123456789abcdef0123456789abcdef0123"

    @Test
    fun channelDerivesSeparateDirectionKeysAndKeepsThemOutOfToString() {
        val channel = LanSecureChannel(ByteArray(32) { it.toByte() }, grant)
        assertEquals(32, channel.keys.c2sKey.size)
        assertFalse(channel.keys.c2sKey.contentEquals(channel.keys.s2cKey))
        assertEquals("LanSecureChannel(grant=$grant)", channel.toString())
        assertEquals(0L, channel.counter.get())
    }

    @Test
    fun channelRejectsShortKeyOrMalformedGrant() {
        assertEquals("lan-channel-frame", assertThrows(ErrorCodeException::class.java) {
            LanSecureChannel(ByteArray(16), grant)
        }.message)
        assertThrows(ErrorCodeException::class.java) { LanSecureChannel(ByteArray(32), "grant_XYZ") }
    }

    @Test
    fun signatureAndAadBindGrantAndDirection() {
        val key = ByteArray(32) { 7 }
        val prefix = byteArrayOf(1, 0, 0, 0, 0, 0, 0, 0, 5)
        assertArrayEquals(LanProtocol.sign(grant, key, "GET /a"), LanProtocol.sign(grant, key, "GET /a"))
        assertFalse(LanProtocol.sign(grant, key, "GET /a").contentEquals(LanProtocol.sign(grant, key, "GET /b")))
        assertFalse(LanProtocol.aad("req", prefix, grant).contentEquals(LanProtocol.aad("res", prefix, grant)))
        val aad = LanProtocol.aad("req", prefix, grant)
        assertArrayEquals(prefix, aad.copyOfRange(aad.size - 9, aad.size))
    }

    @Test
    fun headerQuotingAndTextChecks() {
        assertEquals("\"a\\\"b\\\\c\"", LanProtocol.quote("a\"b\\c"))
        assertTrue(LanProtocol.isSafeText("桌面 1"))
        assertFalse(LanProtocol.isSafeText("a\nb"))
        assertFalse(LanProtocol.isSafeText("x".repeat(201)))
        assertTrue(LanProtocol.isValidContentType("application/json; charset=utf-8"))
        assertFalse(LanProtocol.isValidContentType("json"))
        assertFalse(LanProtocol.isValidContentType("text/plain\r\nX: y"))
    }
}
