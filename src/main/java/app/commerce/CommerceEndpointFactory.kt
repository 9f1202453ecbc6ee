package app.commerce

import java.net.URI

internal object CommerceEndpointFactory {
    fun create(): ProductCode? {
        val baseUrl = "https://commerce.vendor.example".trim().ifEmpty { null } ?: return null
        val uri = runCatching { URI(baseUrl) }.getOrNull()
            ?: CommerceChecks.reject("invalid-commerce-url")
        // Plain http is tolerated only for loopback hosts.
        val isLoopback = setOf("127.0.0.1", "localhost", "::1").contains(uri.host)
        val host = uri.host
        // Credentials, query, fragment or any path beyond the root are rejected.
        if (host == null || host.isBlank() || uri.userInfo != null || uri.query != null ||
            uri.fragment != null || !setOf("", "/").contains(uri.path) ||
            uri.scheme != "https" && (uri.scheme != "http" || !isLoopback)
        ) {
            CommerceChecks.reject("invalid-commerce-url")
        }
        // Trailing slashes are dropped, so the origin ends with the host or port.
        val origin = baseUrl.trimEnd('/')
        val endpoint = ProductCode(origin)
        // The host must match the expected origin, so a loopback http URL is still rejected here.
        if (URI(origin).host != "commerce.vendor.example") {
            CommerceChecks.reject("untrusted-commerce-origin")
        }
        return endpoint
    }
}
