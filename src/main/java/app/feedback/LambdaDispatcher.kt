/*
 * One Function1 class serves as many separate callbacks. The index fixed at construction picks a
 * branch of invoke, and that branch casts its argument to the type it expects. The branches mark
 * semantics nodes as headings, set options on Json builders, format bytes as hex, format pairs and
 * session entries, read device checkpoints, serialize JSON elements and create URL connections. A
 * value of the wrong type for its index makes the cast throw.
 */
package app.feedback

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import app.account.AccountDirectoryDeviceCheckpoint
import app.account.CryptoCodec
import app.account.DeviceDirectoryParser
import app.session.Entry
import app.session.KernelTimingEvent
import app.session.SessionCodes
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

// Each index selects one small function.
class LambdaDispatcher(
    val index: Int,
) : Function1<Any?, Any?> {
    override fun invoke(value: Any?): Any? =
        when (index) {
            0 -> {
                (value as SemanticsPropertyReceiver).heading()
                Unit
            }
            // Indexes 1 to 3, 14 and 15 only set ignoreUnknownKeys to false, so a key the target
            // class lacks fails decoding.
            1 -> {
                (value as JsonBuilder).ignoreUnknownKeys = false
                Unit
            }
            2 -> {
                (value as JsonBuilder).ignoreUnknownKeys = false
                Unit
            }
            3 -> {
                (value as JsonBuilder).ignoreUnknownKeys = false
                Unit
            }
            // Masking with 0xff maps a negative byte into 0..255, so -1 prints as ff rather than
            // ffffffff; indexes 6, 11 and 26 do the same.
            4 -> "%02x".format((value as Byte).toInt() and 0xff)
            5 -> (value as KernelTimingEvent).toJson()
            6 -> "%02x".format((value as Byte).toInt() and 0xff)
            // The check is case-sensitive and must match at the very start of the string.
            7 -> (value as String).startsWith("m=")
            // Index 8 joins a pair as first:second; index 9 gives first/second/ with a trailing
            // slash.
            8 -> {
                val pair = value as Pair<*, *>
                "${pair.first}:${pair.second}"
            }
            9 -> {
                val pair = value as Pair<*, *>
                "${pair.first}/${pair.second}/"
            }
            // atMs is written as a bare number and the code's name between quotes, joined by plain
            // string concatenation.
            10 -> {
                val entry = value as Entry
                "{\"atMs\":" + entry.atMs + ",\"code\":\"" + entry.code.name + "\"}"
            }
            11 -> "%02x".format((value as Byte).toInt() and 0xff)
            12 -> {
                value as String
                Unit
            }
            // Takes the first capture group as an Int. Text that is not a number, is out of Int
            // range, or is rejected by SessionCodes.isValid gives null. The pattern must have at
            // least one group, or groupValues[1] throws.
            13 ->
                (value as MatchResult)
                    .groupValues[1]
                    .toIntOrNull()
                    ?.takeIf { SessionCodes.isValid(it) }
            14 -> {
                (value as JsonBuilder).ignoreUnknownKeys = false
                Unit
            }
            15 -> {
                (value as JsonBuilder).ignoreUnknownKeys = false
                Unit
            }
            // Indexes 16, 20 and 27, and any index outside 0..28, also set explicitNulls to true
            // on top of ignoreUnknownKeys.
            16 -> {
                val builder = value as JsonBuilder
                builder.ignoreUnknownKeys = false
                builder.explicitNulls = true
                Unit
            }
            17 -> {
                value as JsonBuilder
                Unit
            }
            18 -> {
                value as JsonBuilder
                Unit
            }
            // Wraps the text in typographic double quotes, so abc becomes “abc”.
            19 -> "\u201c" + (value as String) + "\u201d"
            20 -> {
                val builder = value as JsonBuilder
                builder.ignoreUnknownKeys = false
                builder.explicitNulls = true
                Unit
            }
            // Any non-null revokedAt counts as revoked; the value is not parsed here.
            21 -> (value as AccountDirectoryDeviceCheckpoint).revokedAt != null
            // A missing revokedAt, or a parse that returns null, yields Instant.EPOCH rather than
            // null.
            22 ->
                (value as AccountDirectoryDeviceCheckpoint).revokedAt?.let { DeviceDirectoryParser.parseInstant(it) }
                    ?: Instant.EPOCH
            23 -> (value as AccountDirectoryDeviceCheckpoint).deviceId
            // Writes one object member as key:value. The key is quoted and escaped through
            // JsonPrimitive's string form, and the value goes through
            // CryptoCodec.serializeElement.
            24 -> {
                val (key, element) = value as Map.Entry<String, JsonElement>
                "${JsonPrimitive(key)}:${CryptoCodec.serializeElement(element)}"
            }
            25 -> CryptoCodec.serializeElement(value as JsonElement)
            26 -> "%02x".format((value as Byte).toInt() and 0xff)
            27 -> {
                val builder = value as JsonBuilder
                builder.ignoreUnknownKeys = false
                builder.explicitNulls = true
                Unit
            }
            // This only creates the connection object and sends no request; a URL whose connection
            // is not an HttpURLConnection fails the cast.
            28 -> (value as URL).openConnection() as HttpURLConnection
            else -> {
                val builder = value as JsonBuilder
                builder.ignoreUnknownKeys = false
                builder.explicitNulls = true
                Unit
            }
        }
}
