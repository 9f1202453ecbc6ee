/*
 * Supplies a device-bound access token, reusing a cached grant until it nears expiry and otherwise
 * requesting a new one through AccessTokenRequest. fetchAccessToken runs under a mutex so one
 * fetch proceeds at a time. invalidateCache bumps a generation counter without waiting, so a fetch
 * already in flight drops its result. Both implemented interfaces route to the same fetch and
 * device-id lookup.
 */
package account

import app.accountidentity.IdentityManager
import app.network.BoundRequestSender
import app.network.ServerClock
import app.evlabex.AccessGrant
import app.evlabex.SignalTransport
import app.task.AccessTokenRequest
import java.time.Instant
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DeviceAccessClient(
    private val baseUrl: String,
    private val store: IdentityManager,
) : AccessTokenSource, DeviceAccessTokenProvider {
    private var cachedToken: AccessGrant? = null
    @Volatile
    private var generation = 0L
    private val signer: SignalTransport = BoundRequestSender()
    private val clock: () -> Instant = ServerClock::now
    private val mutex = Mutex()

    override suspend fun fetchAccessToken(forceRefresh: Boolean): String? = mutex.withLock {
        val deviceId = fetchDeviceId()
        val cached = cachedToken
        // Reuses the grant only when not forced, issued for the same device, and expiring more
        // than 60 s after server time; one expiring 30 s from now is refetched.
        if (!forceRefresh && cached != null && cached.deviceId == deviceId && Instant.parse(cached.expiresAt).isAfter(clock().plusSeconds(60))) {
            return cached.accessToken
        }
        // Cleared first so a failed or discarded refresh leaves no token behind to reuse.
        cachedToken = null
        val startGeneration = generation

        val grant = submitWithRetry(deviceId) ?: return null
        // The cache was invalidated while the request was running.
        synchronized(this) {
            // If invalidateCache ran during the request, the new grant is dropped and null
            // returned instead of caching it.
            if (startGeneration != generation) return null
            cachedToken = grant
        }
        return grant.accessToken
    }

    /**
     * The mutex is not taken here, so this does not wait for a running fetch.
     */
    override fun invalidateCache() {
        // Shares the monitor with the fetch's check-and-store, so an invalidation cannot land
        // between the two.
        synchronized(this) {
            generation += 1
            cachedToken = null
        }
    }

    suspend fun fetchDeviceId(): String = store.currentDeviceIdentity().deviceId

    /** The account service's device-authenticated requests take the id and token through these two. */
    override suspend fun deviceId(): String = fetchDeviceId()

    override suspend fun accessToken(forceRefresh: Boolean): String? = fetchAccessToken(forceRefresh)

    // Challenge errors get one retry; an unavailable device yields null.
    private suspend fun submitWithRetry(deviceId: String): AccessGrant? {
        val request = AccessTokenRequest(baseUrl, deviceId, store, signer, clock)
        // On attempt 0 a challenge error falls through to retry, and on attempt 1 it yields null.
        // Unlisted messages are rethrown.
        repeat(2) { attempt ->
            try {
                return request.send()
            } catch (e: CancellationException) {
                throw e
            } catch (e: IllegalArgumentException) {
                when (e.message) {
                    in deviceUnavailableErrors -> return null
                    in challengeErrors -> {
                        if (attempt == 1) return null
                    }
                    else -> throw e
                }
            }
        }
        return null
    }

    private companion object {
        private val deviceUnavailableErrors = setOf(
            "public-device-access-device-unavailable",
            "public-device-access-http-404",
            "public-device-access-http-403",
        )
        private val challengeErrors = setOf(
            "public-device-access-challenge-unavailable",
            "public-device-access-challenge-mismatch",
        )
    }
}
