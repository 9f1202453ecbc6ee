/*
 * Identifies a host targeted by a power action, with its source epoch.
 */
package app.remote.ui

data class RemotePowerTarget(
    val hostId: String,
    val name: String,
    val ownerContext: String,
    val binding: String,
    val sourceId: String,
    val sourceEpoch: Long
)
