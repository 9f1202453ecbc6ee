/*
 * Turns ConnectivityManager callbacks into route-loss handling. Kind 0 expects owner to be a
 * NetworkMonitor and target a SelectedNetwork. It ignores callbacks once the monitor is closed or
 * when they concern another network. Otherwise it reports a RouteLossReason through events and,
 * for some reasons, calls onRouteLost. Other kinds expect owner to be a Network and target a
 * no-argument function.
 */
package app.session

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.network.SelectedNetwork

/**
 * Kind 0 watches the selected route of a [NetworkMonitor]; any other kind invokes
 * the given callback once the given network is lost.
 */
class NetworkLossMonitor(
    val owner: Any,
    val kind: Int,
    val target: Any,
) : ConnectivityManager.NetworkCallback() {

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        when (kind) {
            0 -> {
                val monitor = owner as NetworkMonitor
                // Reacts only when the selected network loses validation or gains a VPN transport.
                // A VPN yields ROUTE_VPN_CHANGED plus onRouteLost. An unvalidated network without
                // a VPN yields ROUTE_VALIDATION_LOST as an event only.
                if (!monitor.closed && network == (target as SelectedNetwork).network &&
                    (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) ||
                            !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN))
                ) {
                    monitor.events(
                        if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                            RouteLossReason.ROUTE_VPN_CHANGED
                        } else {
                            RouteLossReason.ROUTE_VALIDATION_LOST
                        },
                    )
                    if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)) {
                        monitor.onRouteLost()
                    }
                }
            }
            else -> super.onCapabilitiesChanged(network, capabilities)
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            0 -> {
                val monitor = owner as NetworkMonitor
                if (!monitor.closed && network == (target as SelectedNetwork).network) {
                    monitor.events(RouteLossReason.PHYSICAL_ROUTE_LOST)
                    monitor.onRouteLost()
                }
            }
            else -> {
                // owner must be a Network here, or the cast throws ClassCastException.
                if (network == owner as Network) {
                    @Suppress("UNCHECKED_CAST")
                    (target as () -> Unit).invoke()
                }
            }
        }
    }
}
