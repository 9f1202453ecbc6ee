/*
 * Validates a host stats JSON object into a NetworkHostStatus, returning null on any violation.
 * The number and enum helpers return null for an explicit JSON null and throw on anything else
 * that is wrong. parseStats wraps the whole construction in runCatching, so a single bad or
 * missing field discards the entire result. msLabel formats an optional millisecond value for
 * display.
 */
package app.session

import com.obdavan.remote.controller.R
import app.remote.ui.LabelProvider
import app.remote.ui.LiteralText
import app.remote.ui.ResourceString
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

object StatsDecoder {
    /**
     * A missing key makes getValue throw, and quoted numbers are rejected. For example, 12.0
     * passes with integer set, while 12.5 or "12" fails.
     */
    fun JsonObject.number(name: String, max: Double, integer: Boolean = false): Double? {
        if (this[name] == JsonNull) return null
        val value = getValue(name).jsonPrimitive
        require(!value.isString)
        val number = requireNotNull(value.content.toDoubleOrNull())
        require(
            number.isFinite() && number >= 0 &&
                    number <= max && (!integer || number % 1 == 0.0),
        )
        return number
    }

    /**
     * The value must be a JSON string and one of the allowed values; a bare unquoted token is
     * rejected.
     */
    fun JsonObject.enum(name: String, values: Set<String>): String? {
        if (this[name] == JsonNull) return null
        val value = getValue(name).jsonPrimitive
        require(value.isString && value.content in values)
        return value.content
    }

    fun parseStats(value: JsonObject): NetworkHostStatus? = runCatching {
        // The key set must match exactly, so a single extra or missing key makes the whole result
        // null.
        require(
            value.keys == setOf(
                "encoder",
                "encoderHardware",
                "capture",
                "width",
                "height",
                "encodeMs",
                "sendQueueMs",
                "captureAgeMs",
            ),
        )
        NetworkHostStatus(
            encoder = value.enum("encoder", setOf("mf-d3d11-h264", "videotoolbox")),
            encoderHardware = if (value["encoderHardware"] == JsonNull) null else value.getValue(
                "encoderHardware"
            )
                .jsonPrimitive
                .let { primitive -> require(!primitive.isString); requireNotNull(primitive.booleanOrNull) },
            capture = value.enum("capture", setOf("dxgi", "wgc", "sck")),
            width = value.number("width", 16_384.0, true),
            height = value.number("height", 16_384.0, true),
            encodeMs = value.number("encodeMs", 60_000.0),
            sendQueueMs = value.number("sendQueueMs", 60_000.0),
            captureAgeMs = value.number("captureAgeMs", 60_000.0),
        )
    }.getOrNull()

    /**
     * The value is truncated rather than rounded, so 12.9 becomes "12 ms"; null shows the dash
     * resource.
     */
    fun msLabel(value: Double?): LabelProvider =
        value?.let { LiteralText("${it.toInt()} ms") } ?: ResourceString(R.string.dash_value)
}
