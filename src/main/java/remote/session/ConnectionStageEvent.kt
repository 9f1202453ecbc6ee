/*
 * Holds one timing record for a stage of connection setup. Equality compares all seven fields. The
 * hash also mixes in two constant strings, which add the same amount for every instance and so
 * keep equal events hashing equally. The text form adds fixed schema, event and platform values
 * that are not stored as fields.
 */
package remote.session

class ConnectionStageEvent(
    val elapsedMs: Long,
    val stage: String,
    val state: String,
    val attempt: String,
    val route: String,
    val networkRoute: String,
    val terminalCode: String?
) {
    override fun hashCode(): Int {
        // Integer.hashCode(1) is just 1, the seed for the 31-multiplier chain.
        var result = Integer.hashCode(1)
        result = 31 * result + "controller.tap-to-first-frame.stage".hashCode()
        result = 31 * result + "android".hashCode()
        result = 31 * result + stage.hashCode()
        result = 31 * result + state.hashCode()
        result = 31 * result + attempt.hashCode()
        result = 31 * result + route.hashCode()
        result = 31 * result + networkRoute.hashCode()
        result = 31 * result + java.lang.Long.hashCode(elapsedMs)
        result = 31 * result + (terminalCode?.hashCode() ?: 0)
        return result
    }

    override fun equals(other: Any?): Boolean {
        return when {
            this === other -> true
            other !is ConnectionStageEvent -> false
            else -> stage == other.stage &&
                state == other.state &&
                attempt == other.attempt &&
                route == other.route &&
                networkRoute == other.networkRoute &&
                elapsedMs == other.elapsedMs &&
                terminalCode == other.terminalCode
        }
    }

    override fun toString(): String {
        return "ConnectionPerformanceStageEvent(schemaVersion=1, event=controller.tap-to-first-frame.stage, platform=android, stage=$stage, state=$state, attempt=$attempt, route=$route, " +
            "networkRoute=$networkRoute, elapsedMs=$elapsedMs, terminalCode=$terminalCode)"
    }
}
