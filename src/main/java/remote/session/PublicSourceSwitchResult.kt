/*
 * Holds the fields reported for a prepared public source switch, including its duration.
 */
package remote.session

data class PublicSourceSwitchResult(
    val sourceId: String,
    val preparedAt: String?,
    val switchDurationMs: Double?,
    val frameBinding: String?,
    val mediaMid: String?,
    val errorCode: String?
)
