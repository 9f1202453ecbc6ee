package app.session

import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** Reads the preview relay allowance of a SessionReady message ([RelayAllowance]). */
object RelayAllowanceCodec {
    /** The canonical form of resetsAt: an ISO-8601 UTC instant; a timestamp that formats otherwise is refused. */
    val instantFormatter: DateTimeFormatter = DateTimeFormatter.ISO_INSTANT

    /** A JSON number that is a whole Long; strings, fractions and other elements give null. */
    fun longOrNull(element: JsonElement?): Long? =
        (element as? JsonPrimitive)?.takeUnless { it.isString }?.longOrNull
}
