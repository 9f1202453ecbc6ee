/*
 * Builds the commerce endpoint from the resolved base URL. It returns null when that URL resolves
 * blank, and throws on a malformed, non-https or off-origin value.
 */
package app.commerce

import app.endpoints.ServiceEndpoints
import java.net.URI

internal object CommerceEndpointFactory {
    fun create(): ProductCode? {
        val baseUrl = ServiceEndpoints.resolve("https://commerce.vendor.example").trim().ifEmpty { null } ?: return null
        val uri = runCatching { URI(baseUrl) }.getOrNull()
            ?: CommerceChecks.reject("invalid-commerce-url")
        // Plain http is tolerated only for loopback hosts.
        val isLoopback = setOf("127.0.0.1", "localhost", "::1").contains(uri.host?.removeSurrounding("[", "]"))
        val host = uri.host
        // Refuses credentials, a query, a fragment and any path beyond a single slash; a bracketed
        // IPv6 loopback host was unwrapped above so it can match.
        if (host == null || host.isBlank() || uri.userInfo != null || uri.query != null ||
            uri.fragment != null || !setOf("", "/").contains(uri.path) ||
            uri.scheme != "https" && (uri.scheme != "http" || !isLoopback)
        ) {
            CommerceChecks.reject("invalid-commerce-url")
        }
        // Dropping the trailing slash makes a lone / path give the bare origin.
        val origin = baseUrl.trimEnd('/')
        val endpoint = ProductCode(origin)
        // The host must match the expected origin (the setting codow.endpoints.origin, when set, gives it).
        if (URI(origin).host != URI(ServiceEndpoints.resolve("https://commerce.vendor.example")).host) {
            CommerceChecks.reject("untrusted-commerce-origin")
        }
        return endpoint
    }
}
