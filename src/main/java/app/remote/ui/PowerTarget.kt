package app.remote.ui

/**
 * The PC that a remote power request is for: the live session's host [hostId] under the session [binding] (the
 * connection's session generation, so a request made in an older session no longer matches), with its [hostName].
 */
data class PowerTarget(
    val hostId: String,
    val binding: Long,
    val hostName: String?,
) {
    /** The power state names the PC by its device id. */
    val pcId: String get() = hostId
}
