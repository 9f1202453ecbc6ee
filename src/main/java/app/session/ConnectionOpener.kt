package app.session

import app.network.SelectedNetwork
import java.net.HttpURLConnection
import java.net.URL

fun SelectedNetwork.urlOpener(): (URL) -> HttpURLConnection = { url ->
    network.openConnection(url) as HttpURLConnection
}

fun SelectedNetwork.requestUrlOpener(): (URL) -> HttpURLConnection = { requestUrl ->
    network.openConnection(requestUrl) as HttpURLConnection
}
