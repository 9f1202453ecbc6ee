package lan

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** Channel input framing, header-value quoting and control-character checks. */
object LanProtocol {
    /** Frames the grant id and request and computes an HMAC-SHA256 over them with the channel key. */
    fun sign(grantId: String, channelKey: ByteArray, canonicalRequest: String): ByteArray {
        // NUL bytes separate the prefix, grant id and request, with a trailing NUL closing the
        // input.
        val input = "ARC-LAN-CHANNEL-V1\u0000$grantId\u0000$canonicalRequest\u0000"
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(channelKey, "HmacSHA256"))
        return mac.doFinal(input.toByteArray(Charsets.UTF_8))
    }

    /**
     * Backslashes are escaped before quotes, so escapes added for quotes aren't doubled: a"b
     * becomes "a\"b".
     */
    fun quote(value: String): String = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    /**
     * At most 200 chars; rejects characters below 0x20 and DEL, while non-ASCII passes.
     */
    fun isSafeText(value: String): Boolean =
        value.length <= 200 &&
            value.all { it.code >= 0x20 && it.code != 0x7f }

    /**
     * Additional authenticated data of a frame: the fixed prefix, the direction ("req"/"res") and the
     * grant id, NUL-separated, followed by the frame's clear prefix (version byte and sequence).
     */
    fun aad(direction: String, framePrefix: ByteArray, grantId: String): ByteArray =
        "ARC-LAN-CHANNEL-V1\u0000$direction\u0000$grantId\u0000".toByteArray(Charsets.UTF_8) + framePrefix

    /** A media type such as "application/json; charset=utf-8": type/subtype tokens, then optional parameters. */
    fun isValidContentType(value: String): Boolean =
        isSafeText(value) && CONTENT_TYPE.matches(value)

    private val CONTENT_TYPE = Regex("^[A-Za-z0-9!#$&^_.+-]+/[A-Za-z0-9!#$&^_.+-]+(\\s*;\\s*[A-Za-z0-9!#$&^_.+-]+=[^;]*)*$")
}
