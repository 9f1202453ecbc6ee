package app.session

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.longOrNull

/**
 * The text frames of a port preview stream (codow-preview-stream-v1) and the value checks of the preview lane.
 * The open request is `{"v":1,"port":N}` (PreviewTunnel); the host answers `{"v":1,"ok":true}` or
 * `{"v":1,"ok":false,"code":"…"}`, and ends a forwarding stream with `{"v":1,"code":"…"}`.
 */
object PreviewMessages {
    private const val MAX_TEXT = 120

    /** The host's reply to the open request: [ResultCheck] when accepted, else [RefusedResult] with its code. */
    fun parseOpenReply(bytes: ByteArray): TurnCredential {
        val message = parse(bytes)
        val ok = (message["ok"] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull
            ?: throw IllegalArgumentException("preview-reply-invalid")
        return if (ok) ResultCheck else RefusedResult(code(message))
    }

    /** The reason code of a text frame that ends a forwarding stream. */
    fun parseStreamText(bytes: ByteArray): String = code(parse(bytes))

    /** A JSON integer (not a string, not a fraction) as a Long, else null. */
    fun asLong(element: JsonElement?): Long? =
        (element as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull

    fun isValidPort(port: Int): Boolean = port in 1..65535

    /** Host-given text for display: control characters dropped, trimmed, at most [MAX_TEXT] characters. */
    fun sanitize(text: String): String =
        text.filterNot { it.isISOControl() }.trim().take(MAX_TEXT)

    private fun parse(bytes: ByteArray): JsonObject {
        val message = Json.parseToJsonElement(bytes.toString(Charsets.UTF_8)).jsonObject
        require(asLong(message["v"]) == 1L) { "preview-version" }
        return message
    }

    private fun code(message: JsonObject): String =
        (message["code"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let(::sanitize)
            ?.takeIf { it.isNotEmpty() } ?: throw IllegalArgumentException("preview-code-invalid")
}
