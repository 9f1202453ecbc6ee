/*
 * Flags and a transport name describing one network considered for selection.
 */
package app.network

internal data class NetworkCandidate(
    val hasInternet: Boolean,
    val validated: Boolean,
    val notVpn: Boolean,
    val transport: String,
)
