package lan

import crypto.DigestUtil

/** Derives a per-direction channel key from the grant's [sessionKey]. */
object LanKeyDeriver {
    /**
     * The direction label follows a NUL after the fixed prefix, so "c2s" and "s2c" yield separate
     * keys.
     */
    fun deriveKey(grantId: String, sessionKey: ByteArray, direction: String): ByteArray =
        DigestUtil.deriveKey(
            sessionKey,
            grantId.toByteArray(Charsets.UTF_8),
            "ARC-LAN-CHANNEL-V1\u0000$direction".toByteArray(Charsets.UTF_8),
        )
}
