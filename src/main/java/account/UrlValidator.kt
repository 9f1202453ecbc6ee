package account

import java.net.URI

object UrlValidator {
    /**
     * Plain http on this machine, allowed only while the endpoints setting (codow.endpoints.origin) points the app
     * here, so runs and tests can use a local stand-in.
     */
    fun isLoopbackHttp(uri: URI): Boolean = uri.scheme == "http" && uri.host in setOf("127.0.0.1", "localhost", "::1", "[::1]") &&
        !System.getProperty(app.endpoints.ServiceEndpoints.ORIGIN_PROPERTY).isNullOrBlank()

    /**
     * Allows any port, but no user info, query or fragment; a malformed URL throws from URI()
     * first.
     */
    fun requireHttpsUrl(url: String, errorMessage: String) {
        val uri = URI(url)
        val valid = (uri.scheme == "https" || isLoopbackHttp(uri)) &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null
        if (!valid) {
            throw IllegalArgumentException(errorMessage)
        }
    }
}
