/*
 * Error and time helpers: failWith throws an ApiErrorException with a code, errorCodeOf pulls the
 * error code from a response body, and parseInstantOrNull accepts only canonically formatted
 * timestamps.
 */
package account

import app.account.CryptoCodec
import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

internal object AccountErrorParsing {
    fun failWith(code: String): Nothing = throw ApiErrorException(code)

    /**
     * Any parse or cast failure inside runCatching yields the status fallback, so a 502 with an
     * HTML body gives "account-http-502"; no schema or slug check is made here.
     */
    fun errorCodeOf(body: String, status: Int): String =
        runCatching {
            ((AccountServiceClient.json.parseToJsonElement(body) as JsonObject)["error"] as JsonObject)["code"]
                ?.jsonPrimitive?.contentOrNull
        }.getOrNull() ?: "account-http-$status"

    fun parseInstantOrNull(value: String): Instant? =
        runCatching { Instant.parse(value) }.getOrNull()?.takeIf { CryptoCodec.formatInstant(it) == value }
}
