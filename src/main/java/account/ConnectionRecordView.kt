/*
 * One connection record; end time, duration, relay flag and end reason may be null.
 */
package account

data class ConnectionRecordView(
    val recordId: String,
    val kind: String,
    val result: String,
    val host: ConnectionRecordParty,
    val controller: ConnectionRecordParty,
    val startedAt: String,
    val endedAt: String?,
    val durationSeconds: Long?,
    val ongoing: Boolean,
    val relayed: Boolean?,
    val endReason: String?,
) {
    /**
     * A case-sensitive exact match, so "Rejected" is false.
     */
    val isRejected: Boolean
        get() = result == "rejected"
}
