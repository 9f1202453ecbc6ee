package app.session

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object ScreenEpochResolver {
    val screenIdPattern = Regex("screen:[1-9][0-9]{0,8}")

    /**
     * Returns the source epoch reported for the requested screen when it is newer than [lastEpoch],
     * otherwise null.
     */
    fun resolveSourceEpoch(json: JsonObject?, requestedId: String, lastEpoch: Long): Long? {
        // The object must hold exactly two keys; any extra or missing field rejects it.
        if (json == null || json.size != 2) return null
        // Accepts "screen:primary" or "screen:N" with N from 1 to 999999999 and no leading zero.
        if (requestedId != "screen:primary" && !screenIdPattern.matches(requestedId)) return null
        val sourceId = (json.get("sourceId") as? JsonPrimitive)?.let { if (it.isString) it else null }?.content
        if (sourceId != requestedId) return null
        // Epochs must stay within the range of integers a double represents exactly (below 2^53).
        if (lastEpoch < 1 || lastEpoch >= 9007199254740992L) return null
        val sourceEpoch = NumberUtils.parseLongInRange(
            json.get("sourceEpoch"),
            1,
            9007199254740991L,
        ) ?: return null
        // An equal or older epoch returns null, so only a strictly newer one is reported.
        return sourceEpoch.takeIf { it > lastEpoch }
    }
}
