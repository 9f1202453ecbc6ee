/*
 * Holds the fields reported when a public source switch is finalized.
 */
package remote.session

data class PublicSourceSwitchFinalizeResult(
    val action: String,
    val finalizedAt: String?,
    val frameBinding: String?,
    val mediaMid: String?,
    val errorCode: String?
)
