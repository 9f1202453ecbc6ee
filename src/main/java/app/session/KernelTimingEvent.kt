package app.session

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * One timing sample. [toJson] validates the values and checks the stage and code against
 * the known session phases and failure states before serializing.
 */
data class KernelTimingEvent(
    val ordinal: Long,
    val stage: String,
    val elapsedMs: Long,
    val code: String,
) {
    fun toJson(): String {
        // Ordinals start at 1. A zero ordinal, a negative elapsed time, or a stage or code not in
        // the enums throws IllegalArgumentException.
        require(ordinal > 0)
        require(elapsedMs >= 0)
        require(stage in SessionPhase.values().map { it.wire })
        require(code in ConnectionFailureState.values().map { it.code })
        return buildJsonObject {
            put("ordinal", ordinal)
            put("stage", stage)
            put("elapsedMs", elapsedMs)
            put("code", code)
        }.toString()
    }
}
