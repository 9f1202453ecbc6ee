package app.endpoints

import java.net.URI

/**
 * The app's service URLs. Their hosts are placeholders (*.example) by default; one setting, the system property
 * "codow.endpoints.origin" (blank by default, like the "codow.reminder.*" settings), points the app at another
 * machine for runs and tests: set to e.g. "http://127.0.0.1:8080", it replaces the scheme, host and port of every URL
 * that goes through [resolve] and keeps its path. Every service URL that the app calls goes through it (account,
 * commerce, update policy, relay, telemetry); links that only open a browser page do not.
 */
object ServiceEndpoints {
    const val ORIGIN_PROPERTY = "codow.endpoints.origin"

    /** The account API (phone sign-in, token refresh, feedback). The host is a guess: the one ServerClock trusts. */
    const val ACCOUNT_API = "https://sync.app.example"

    /** [url] as the app uses it: unchanged while the setting is blank, else on the setting's origin. */
    fun resolve(url: String): String {
        val origin = System.getProperty(ORIGIN_PROPERTY).orEmpty().trim().trimEnd('/')
        if (origin.isEmpty()) return url
        val uri = URI(url)
        return origin + uri.rawPath.orEmpty() + (uri.rawQuery?.let { "?$it" } ?: "")
    }

    /** The account API's base URL. */
    fun accountApiBase(): String = resolve(ACCOUNT_API)
}
