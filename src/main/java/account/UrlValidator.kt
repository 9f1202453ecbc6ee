package account

import java.net.URI

object UrlValidator {
    /**
     * Allows any port, but no user info, query or fragment; a malformed URL throws from URI()
     * first.
     */
    fun requireHttpsUrl(url: String, errorMessage: String) {
        val uri = URI(url)
        val valid = uri.scheme == "https" &&
            !uri.host.isNullOrBlank() &&
            uri.userInfo == null &&
            uri.query == null &&
            uri.fragment == null
        if (!valid) {
            throw IllegalArgumentException(errorMessage)
        }
    }
}
