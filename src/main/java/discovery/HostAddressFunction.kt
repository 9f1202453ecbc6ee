/*
 * Turns an InetAddress into its textual host address, the key LanDiscovery dedupes addresses on.
 */
package discovery

object HostAddressFunction : kotlin.Function1<java.net.InetAddress, kotlin.String> {
    override fun invoke(address: java.net.InetAddress): kotlin.String = address.hostAddress
}
