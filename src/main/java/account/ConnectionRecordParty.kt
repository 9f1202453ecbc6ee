/*
 * One participant of a connection record, used for both host and controller.
 */
package account

data class ConnectionRecordParty(
    val deviceId: String,
    val displayName: String,
    val kind: String,
    val platform: String,
    val removed: Boolean,
)
