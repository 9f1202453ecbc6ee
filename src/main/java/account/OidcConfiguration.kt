/*
 * Holds the account sign-in settings and checks them as soon as an instance is built, so a
 * constructed configuration has passed every rule in validate. Each failed rule throws
 * IllegalArgumentException whose message is a fixed code string. The redirect URI is a fixed
 * value, not a constructor parameter, and is checked with the rest. Equality covers the four
 * constructor fields.
 */
package account

import java.net.URI
import java.util.regex.Pattern

class OidcConfiguration(
    val issuer: String,
    val clientId: String,
    val audience: String?,
    val apiBaseUrl: String,
) {
    val redirectUri: String = "com.example.remote.controller://oauth/callback"

    init {
        validate()
    }

    private fun validate() {
        val normalizedIssuer = issuer.trimEnd('/')
        // A malformed issuer makes URI throw URISyntaxException here, before any of the code
        // strings below.
        val issuerUri = URI(issuer)
        // The default port is required (but for http on this machine, UrlValidator.isLoopbackHttp), and the path must be exactly /oidc, with trailing slashes
        // allowed; any explicit port or extra path segment fails.
        val validIssuer = (issuerUri.scheme == "https" && issuerUri.port == -1 || UrlValidator.isLoopbackHttp(issuerUri)) &&
            !issuerUri.host.isNullOrBlank() &&
            issuerUri.userInfo == null &&
            issuerUri.query == null &&
            issuerUri.fragment == null &&
            issuerUri.path.trimEnd('/') == "/oidc"
        if (!validIssuer) {
            throw IllegalArgumentException("invalid-account-oidc-issuer")
        }
        // Account page address on the issuer host; built but not kept.
        URI("https", null, issuerUri.host, -1, "/u", null, null).toString()
        UrlValidator.requireHttpsUrl(this.issuer, "invalid-account-oidc-issuer")
        UrlValidator.requireHttpsUrl(apiBaseUrl, "invalid-account-api-url")
        // Client id must be 8 to 160 characters drawn from letters, digits and . _ ~ -, so a
        // 7-character id or one containing a space fails.
        val validClient = Pattern.compile("^[A-Za-z0-9._~-]{8,160}$")
            .matcher(clientId)
            .matches()
        if (!validClient) {
            throw IllegalArgumentException("invalid-account-oidc-client-id")
        }
        // A null audience is accepted; otherwise it must be at most 256 characters with no
        // carriage return or line feed.
        if (audience != null &&
            (audience.length > 256 || audience.any { it == '\r' || it == '\n' })
        ) {
            throw IllegalArgumentException("invalid-account-oidc-audience")
        }
        // Checks the fixed redirect URI, so changing its constant to another scheme, host or path
        // makes every construction throw.
        val redirect = URI(redirectUri)
        if (redirect.scheme != "com.example.remote.controller" ||
            redirect.host != "oauth" ||
            redirect.path != "/callback" ||
            redirect.userInfo != null ||
            redirect.query != null ||
            redirect.fragment != null
        ) {
            throw IllegalArgumentException("invalid-account-oidc-redirect")
        }
    }

    override fun equals(other: Any?): Boolean = this === other ||
        other is OidcConfiguration &&
        issuer == other.issuer &&
        clientId == other.clientId &&
        audience == other.audience &&
        apiBaseUrl == other.apiBaseUrl

    override fun hashCode(): Int {
        var result = issuer.hashCode()
        result = result * 31 + clientId.hashCode()
        result = result * 31 + audience.hashCode()
        result = result * 31 + apiBaseUrl.hashCode()
        result = result * 31 + redirectUri.hashCode()
        return result
    }

    override fun toString(): String =
        "ManagedAccountConfiguration(issuer=$issuer, clientId=$clientId, audience=$audience, " +
            "apiBaseUrl=$apiBaseUrl, redirectUri=$redirectUri)"
}
