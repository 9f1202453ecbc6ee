package app.session

import java.net.URL
import java.net.URLConnection

/** Opens the connection for one request's endpoint; NetworkRouter hands one in that opens it on the selected network. */
fun interface ConnectionOpener {
    fun open(endpoint: URL): URLConnection
}
