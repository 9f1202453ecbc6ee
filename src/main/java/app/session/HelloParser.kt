/*
 * Accepts a small JSON text only if it is exactly a version 1 DesktopSoundSync object with two
 * host delays, and returns them as a PaymentStateSnapshot; any other input yields null.
 */
package app.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

/** Parses a version 1 DesktopSoundSync message carrying the audio and video host delays. */
internal object HelloParser {
    private val allowedKeys = setOf("version", "type", "audioHostDelayMs", "videoHostDelayMs")

    fun parse(bytes: ByteArray): PaymentStateSnapshot? {
        // Input over 256 bytes is refused before any parsing; text that is not valid JSON or not
        // an object also yields null.
        if (bytes.size > 256) return null
        val document = runCatching { PaymentStateSnapshot.json.parseToJsonElement(bytes.toString(Charsets.UTF_8)) as? JsonObject }.getOrNull() ?: return null
        // Keys must match the four names exactly, so a missing or extra key rejects the message.
        if (document.keys != allowedKeys) return null
        if ((document["type"] as? JsonPrimitive)?.takeIf { it.isString }?.content != "DesktopSoundSync") return null
        readIntField(document, "version", 1..1) ?: return null
        val audioHostDelayMs = readIntField(document, "audioHostDelayMs", 0..1000) ?: return null
        val videoHostDelayMs = readIntField(document, "videoHostDelayMs", 0..1000) ?: return null
        return PaymentStateSnapshot(audioHostDelayMs, videoHostDelayMs)
    }

    /** Strict integer field: only an unquoted, digits-only number inside [range]. */
    fun readIntField(document: JsonObject, name: String, range: IntRange): Int? {
        // Quoted values, signs, decimals and exponents all fail, e.g. "5" rejected, -1 rejected,
        // 5.0 rejected, 5 accepted.
        val value = (document[name] as? JsonPrimitive)?.takeIf { !it.isString && it.content.all(Char::isDigit) }
        return value?.intOrNull?.takeIf { it in range }
    }
}
