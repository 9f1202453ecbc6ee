package app.commerce

import account.ApiErrorException
import java.util.concurrent.CancellationException

/**
 * Runs commerce requests with the session token: retries once with a fresh token after a 401,
 * and turns account stop codes in error responses into a [InvalidReferralCodeException] after passing
 * the code to the invalidation callback.
 */
internal class SessionTokenManager(
    private val fetchToken: suspend (String) -> String?,
    private val invalidateToken: suspend (String) -> Unit,
) {
    /** Fresh token fetched after a 401, keyed by the original token. */
    @Volatile
    private var cachedToken: Pair<String, String?>? = null

    suspend fun handleAuthFailure(statusCode: Int, body: String) = link(statusCode, body)

    /** Ends the session on an account stop code in an error response (the first commit's name). */
    suspend fun link(statusCode: Int, body: String) {
        val stopCode = when {
            statusCode == 401 || statusCode == 403 -> {
                parseErrorCode(body)?.takeIf { it in accountStopCodes }
            }
            // A 410 ends the session only for account-deleted; any other 410 body falls through
            // with no effect.
            statusCode == 410 -> {
                parseErrorCode(body)?.takeIf { it == "account-deleted" }
            }
            else -> null
        } ?: return
        invalidateToken(stopCode)
        throw InvalidReferralCodeException(if (stopCode == "account-deleted") "commerce-account-deleted" else "commerce-session-ended")
    }

    /**
     * Executes [request] with [token], or with the fresh token cached for it. If the call
     * returns 401, fetches a fresh token and retries once. If fetching the token fails or
     * yields no new token, the original response is returned.
     */
    internal suspend fun <T> executeWithRetry(
        token: String,
        getStatusCode: (T) -> Int,
        getBody: (T) -> String,
        request: suspend (String) -> T,
    ): T = renew(token, getStatusCode, getBody, request)

    /** [executeWithRetry] under the first commit's name, whose frame RenewalContinuation is. */
    internal suspend fun <T> renew(
        token: String,
        getStatusCode: (T) -> Int,
        getBody: (T) -> String,
        request: suspend (String) -> T,
    ): T {
        var currentToken = token
        // An earlier 401 retry may have cached a fresh token. It replaces the caller's token only
        // when the caller passes that same original token.
        cachedToken?.let { (original, fresh) ->
            if (original == token) {
                currentToken = fresh ?: token
            }
        }
        val result = request(currentToken)
        // Stop codes are checked before the 401 retry, so a 401 carrying a stop code throws
        // instead of retrying.
        handleAuthFailure(getStatusCode(result), getBody(result))
        if (getStatusCode(result) != 401) return result

        val freshToken = try {
            // The fetch is keyed by currentToken, which may already be the cached fresh token.
            fetchToken(currentToken)
        } catch (failure: CancellationException) {
            // Cancellation is rethrown here because the catch-all below would otherwise swallow
            // it.
            throw failure
        } catch (failure: ApiErrorException) {
            if (failure.code == "account-session-ended") {
                throw InvalidReferralCodeException("commerce-session-ended")
            }
            return result
        } catch (_: Exception) {
            return result
        }
        // Resending the same token would only repeat the 401, so there is no retry without a new
        // token.
        if (freshToken == null || freshToken == currentToken) return result
        // Remember the fresh token so later calls with the same original token use it
        cachedToken = Pair(token, freshToken)
        // There is a single retry; a second 401 is returned to the caller unchanged.
        val retried = request(freshToken)
        handleAuthFailure(getStatusCode(retried), getBody(retried))
        return retried
    }

    companion object {
        private val accountStopCodes = setOf(
            "oidc-account-auth-stale",
            "account-session-stale",
            "account-device-removed",
            "account-device-revoked",
        )
    }
}
