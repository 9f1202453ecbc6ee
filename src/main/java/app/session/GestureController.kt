/*
 * Validates binary audio packets and JSON hello messages from a desktop sound source. parse checks
 * a fixed 24-byte header and returns an OpusPacket holding a copy of the payload, throwing
 * IllegalArgumentException on any mismatch. isHello returns false rather than throwing.
 */
package app.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

object GestureController {

    val helloSerializer = Json { }

    /**
     * Layout: bytes 0-3 magic, 4-11 sequence, 12-19 capture time, 20 format, 21 flags, 22-23
     * payload length, then the payload. For example, a 30-byte body needs a length field of 6.
     */
    fun parse(body: ByteArray): OpusPacket {
        require(body.size in 25..1024) { "desktop-sound-size" }
        require(body[0] == 'C'.code.toByte() && body[1] == 'D'.code.toByte() &&
                body[2] == 'S'.code.toByte() && body[3] == '1'.code.toByte()) { "desktop-sound-magic" }
        val sequence = readUnsigned(body, 4, 8)
        val capturedAtEpochMillis = readUnsigned(body, 12, 8)
        val flags = body[21].toInt() and 0xff
        // An eight-byte read with its top bit set comes back negative, so the lower bounds also
        // reject those values.
        require(sequence >= 1L && sequence < 9_007_199_254_740_992L &&
                capturedAtEpochMillis >= 0L && capturedAtEpochMillis < 9_007_199_254_740_992L) {
            "desktop-sound-integer"
        }
        // Only flag bit 0 may be set, and it becomes the packet's boolean.
        require(body[20] == 2.toByte() && (flags and 0xfe) == 0) { "desktop-sound-format" }
        require(readUnsigned(body, 22, 2) == (body.size - 24).toLong()) { "desktop-sound-length" }
        return OpusPacket(sequence, capturedAtEpochMillis, flags == 1, body.copyOfRange(24, body.size))
    }

    /** Reads [length] bytes starting at [offset] as a big-endian unsigned value. */
    fun readUnsigned(bytes: ByteArray, offset: Int, length: Int): Long {
        var value = 0L
        repeat(length) { index -> value = (value shl 8) or (bytes[offset + index].toLong() and 0xff) }
        return value
    }

    fun isHello(bytes: ByteArray): Boolean {
        if (bytes.size > 256) return false
        // Malformed JSON or a non-object yields null through runCatching, so the method returns
        // false instead of throwing.
        val obj = runCatching {
            helloSerializer.parseToJsonElement(bytes.decodeToString()) as? JsonObject
        }.getOrNull() ?: return false
        return obj.keys == setOf("version", "type", "codec", "sampleRate", "channels", "frameMs") &&
                hasIntField(1, obj, "version") &&
                hasStringField(obj, "type", "DesktopSoundHello") &&
                hasStringField(obj, "codec", "opus") &&
                hasIntField(48_000, obj, "sampleRate") &&
                hasIntField(2, obj, "channels") &&
                hasIntField(20, obj, "frameMs")
    }

    fun hasIntField(expected: Int, obj: JsonObject, fieldName: String): Boolean {
        val value = obj[fieldName] as? JsonPrimitive ?: return false
        // A quoted number such as "48000" fails because string primitives are rejected.
        return !value.isString && value.intOrNull == expected
    }

    fun hasStringField(obj: JsonObject, fieldName: String, expected: String): Boolean {
        val element = obj[fieldName] as? JsonPrimitive ?: return false
        return element.isString && element.content == expected
    }
}
