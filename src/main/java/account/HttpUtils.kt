/*
 * Helpers for account HTTP calls: form bodies, header-value checks, and lenient JSON reads where
 * malformed text or a non-object reply yields null.
 */
package account

import java.net.URLEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object HttpUtils {
    fun formEncode(vararg values: Pair<String, String>): String {
        return values.joinToString("&") { (name, value) ->
            URLEncoder.encode(name, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8")
        }
    }

    fun isValidHeaderValue(value: String?, minLength: Int): Boolean {
        if (value == null || value.length !in minLength..16384) return false
        // Rejects any space, control character or DEL anywhere, so a value such as "Bearer abc"
        // fails on its space.
        return value.none { character -> character <= ' ' || character == '\u007F' }
    }

    fun parseJsonObject(text: String): JsonObject? = kotlin.runCatching {
        AccountClient.json.parseToJsonElement(text)
    }.getOrNull() as? JsonObject

    /**
     * Numbers, booleans and JSON null give null here rather than their text.
     */
    fun getStringField(obj: JsonObject, name: String): String? =
        (obj[name] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull
}
