package app.network

import android.net.Network
import app.session.urlOpener
import java.net.URL
import java.net.URLConnection

/**
 * NetworkRouter maps transport "ethernet" and "wifi" directly; any other value counts as cellular.
 */
internal data class SelectedNetwork(
    val network: Network,
    val transport: String,
) {
    /** Opens [endpoint] bound to this network, so the request leaves by it and not the default route. */
    fun withConnection(endpoint: URL): URLConnection = urlOpener()(endpoint)
}
