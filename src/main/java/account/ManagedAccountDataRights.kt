package account

/**
 * The account's data rights. The security delay (24 hours), metadata retention (180 days) and
 * session recording (off) are fixed.
 */
data class ManagedAccountDataRights(
    val deletionSupported: Boolean,
    val deletionState: String,
    val minimumSecurityDelayHours: Int = 24,
    val securityEventMetadataDays: Int = 180,
    val remoteSessionRecording: Boolean = false,
)
