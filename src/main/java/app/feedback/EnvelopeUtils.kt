/*
 * Helpers that read a JSON object's schema version and string fields, and wrap a status in a
 * submission result with its second argument false.
 */
package app.feedback

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull

internal object EnvelopeUtils {
    /**
     * Only an unquoted 1 passes; the string "1", 1.0, null or a missing key all give false.
     */
    fun JsonObject.isSchemaVersionOne(): Boolean =
        (this["schemaVersion"] as? JsonPrimitive)
            ?.takeIf { !it.isString }
            ?.let { it.content == "1" && it.intOrNull == 1 } == true

    inline fun newEnvelope(wrapper: FeedbackSubmissionStatus) = FeedbackSubmissionResult(wrapper, false)

    fun JsonObject.getStringField(key: String): String? =
        (get(key) as? JsonPrimitive)
            ?.takeIf { it.isString }
            ?.let { if (it is JsonNull) null else it.content }
}
