/*
 * Packs many unrelated one-argument functions into one Function1 class, picking the body by the
 * kind fixed at construction. The bodies mark Compose headings, set kotlinx JSON flags,
 * form-encode pairs, open HTTP connections, unpack response pairs, hex-format bytes, derive an
 * IPv4 broadcast address and write canonical JSON. Each body casts its argument to the type its
 * kind expects, so a wrong type throws ClassCastException.
 */
package app.remote.ui

import android.net.LinkAddress
import app.commerce.PaymentHttpResponse
import account.HttpResponseData
import app.remote.json.CanonicalJson
import app.remote.net.Ipv4Checks
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/** Single-argument lambdas, selected by [kind]. */
internal class SwitchLambda(private val kind: Int) : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? = when (kind) {
        // Only checks the cast and returns Unit.
        0 -> { p1 as String; Unit }

        // Returns the selection paired with the title.
        1 -> { p1 as DialogState; p1.selected to p1.title }

        2, 3 -> { (p1 as SemanticsPropertyReceiver).heading(); Unit }

        4 -> { (p1 as JsonBuilder).ignoreUnknownKeys = true; Unit }

        // Encodes a name/value pair as "name=value", with spaces as %20.
        5 -> {
            val (name, value) = p1 as Pair<*, *>
            val charset = StandardCharsets.UTF_8
            // URLEncoder writes spaces as '+', so replacing '+' yields %20. A literal '+' is
            // already encoded as %2B, so the replace does not touch it. For example, "a b" becomes
            // "a%20b".
            val encodedName = URLEncoder.encode(name as String, charset.name()).replace("+", "%20")
            val encodedValue = URLEncoder.encode(value as String, charset.name()).replace("+", "%20")
            "$encodedName=$encodedValue"
        }

        // The cast throws for URLs whose connection is not HTTP or HTTPS.
        6 -> (p1 as URL).openConnection() as HttpURLConnection

        7, 8 -> { p1 as JsonBuilder; p1.ignoreUnknownKeys = false; p1.explicitNulls = true; Unit }

        9, 10 -> (p1 as URL).openConnection() as HttpURLConnection

        11 -> (p1 as HttpResponseData).first

        12 -> (p1 as HttpResponseData).second

        13 -> (p1 as PaymentHttpResponse).first

        14 -> (p1 as PaymentHttpResponse).second

        // These kinds share one body with kind 11.
        15, 17, 19 -> (p1 as HttpResponseData).first

        16, 18, 20 -> (p1 as HttpResponseData).second

        // Masking keeps negative bytes to two digits: -1 gives ff and 10 gives 0a.
        21 -> String.format("%02x", (p1 as Byte).toInt() and 0xff)

        22 -> { (p1 as JsonBuilder).ignoreUnknownKeys = false; Unit }

        // Broadcast address of an IPv4 link with a /8 to /30 prefix, or null.
        23 -> {
            val address = p1 as LinkAddress
            val ipv4 = address.address as? Inet4Address
            var broadcast: Inet4Address? = null
            if (ipv4 != null) {
                val prefixLength = address.prefixLength
                // Prefixes under 8, and 31 or 32, yield null.
                if (8 <= prefixLength && prefixLength < 31) {
                    val hostAddress = ipv4.hostAddress
                    if (Ipv4Checks.isLanAddress(hostAddress ?: "")) {
                        val bytes = ipv4.address
                        var value = 0L
                        for (b in bytes) {
                            // Masking each byte stops sign extension, so the Long holds the
                            // address as an unsigned big-endian number.
                            value = (value shl 8) or (b.toInt() and 0xff).toLong()
                        }
                        val broadcastValue =
                            (((0xffffffffL shl (32 - prefixLength)) and 0xffffffffL).inv() or value) and 0xffffffffL
                        // When the address already equals the broadcast, the result stays null.
                        if (broadcastValue != value) {
                            val out = ByteArray(4)
                            for (i in 0 until 4) {
                                out[i] = ((broadcastValue shr (24 - i * 8)) and 0xffL).toByte()
                            }
                            broadcast = InetAddress.getByAddress(out) as Inet4Address
                        }
                    }
                }
            }
            broadcast
        }

        24 -> { (p1 as JsonBuilder).ignoreUnknownKeys = true; Unit }

        // Writes a JSON object member as key:value.
        25 -> {
            // The value must be a JsonElement. The output is the converted key, a colon and the
            // stringified value, with no spaces.
            val entry = p1 as Map.Entry<*, *>
            val key = entry.key as String
            val value = entry.value as JsonElement
            // The key's JsonPrimitive prints quoted and escaped, so name becomes "name".
            val primitive = JsonPrimitive(key)
            "$primitive:" + CanonicalJson.stringify(value)
        }

        26 -> CanonicalJson.stringify(p1 as JsonElement)

        27, 28 -> { (p1 as SemanticsPropertyReceiver).heading(); Unit }

        else -> { (p1 as SemanticsPropertyReceiver).heading(); Unit }
    }
}
