/*
 * Bundles a revision, a target device id and a session generation into one value.
 */
package app.remote.ui

data class ConnectionOperationToken(
    val revision: Long,
    val targetDeviceId: String,
    val sessionGeneration: Long,
)
