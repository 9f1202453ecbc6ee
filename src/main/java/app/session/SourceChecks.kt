package app.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Checks shared by the source replies (application list) of the control channel. */
internal object SourceChecks {
    /** An application id: 1–256 characters, none of them a control character (the host's ids are opaque). */
    val appIdPattern = Regex("^[^\\u0000-\\u001F\\u007F]{1,256}$")

    /** The reply names the source it was asked about: [sourceId] as a JSON string and [sourceEpoch] as a JSON number. */
    fun verifyPrimarySource(json: JsonObject, sourceId: String, sourceEpoch: Long) {
        val id = json["sourceId"] as? JsonPrimitive
        val epoch = json["sourceEpoch"] as? JsonPrimitive
        check(id != null && id.isString && id.content == sourceId) { "kernel-source-mismatch" }
        check(epoch != null && !epoch.isString && epoch.longOrNull == sourceEpoch) { "kernel-source-mismatch" }
    }
}
