package app.session

import app.network.SelectedNetwork
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

internal fun SelectedNetwork.urlOpener(): (URL) -> HttpURLConnection = { url ->
    network.openConnection(url) as HttpURLConnection
}

internal fun SelectedNetwork.requestUrlOpener(): (URL) -> HttpURLConnection = { requestUrl ->
    network.openConnection(requestUrl) as HttpURLConnection
}

/** Opens the connection for one request's endpoint; NetworkRouter hands one in that opens it on the selected network. */
fun interface ConnectionOpener {
    fun open(endpoint: URL): URLConnection
}
