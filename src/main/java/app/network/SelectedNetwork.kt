package app.network

import android.net.Network

/**
 * NetworkRouter maps transport "ethernet" and "wifi" directly; any other value counts as cellular.
 */
internal data class SelectedNetwork(
    val network: Network,
    val transport: String,
)
