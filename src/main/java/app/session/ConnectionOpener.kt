package app.session

import app.network.SelectedNetwork
import java.net.HttpURLConnection
import java.net.URL

internal fun SelectedNetwork.urlOpener(): (URL) -> HttpURLConnection = { url ->
    network.openConnection(url) as HttpURLConnection
}

internal fun SelectedNetwork.requestUrlOpener(): (URL) -> HttpURLConnection = { requestUrl ->
    network.openConnection(requestUrl) as HttpURLConnection
}
