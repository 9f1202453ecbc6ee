/*
 * Snapshot of network availability, identity, transport name and internet validation.
 */
package app.network

internal data class ControllerNetworkState(
    val available: Boolean,
    val networkId: String?,
    val transport: String,
    val internetValidated: Boolean,
)
