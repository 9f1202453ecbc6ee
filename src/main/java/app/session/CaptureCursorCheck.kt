/*
 * Checks that a result object reports exactly the requested cursor-capture setting. An extra key
 * or a missing key fails the match, and so does a string such as "true" or any value that is not a
 * boolean.
 */
package app.session

import app.remote.ui.ResourceString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

object CaptureCursorCheck {
    val captureOnRes = ResourceString(2131690129)
    val captureOffRes = ResourceString(2131689891)

    fun matchesCaptureCursor(result: JsonObject, captureCursor: Boolean): Boolean {
        // The result must hold exactly one key with a non-string boolean value.
        if (result.keys != setOf("captureCursor")) return false
        val actual = (result["captureCursor"] as? JsonPrimitive)
            ?.takeIf { !it.isString }?.booleanOrNull ?: return false
        return actual == captureCursor
    }
}
