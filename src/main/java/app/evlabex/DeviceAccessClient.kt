/*
 * Fetches device access grants through httpClient and builds one public signalling client, reused
 * for as long as later grants name the same account. Each grant must name this device, and
 * authenticate and refresh run one at a time under a mutex. The built client fetches its own
 * tokens through the same httpClient. forgetCachedAccess clears the cached grant and the cached
 * session, so the next authenticate builds a new client.
 */
package app.evlabex

import app.accountidentity.IdentityRepository
import app.deviceaccess.SampleBuffer
import app.network.BoundRequestSender
import app.network.ServerClock
import app.task.DeviceAuthenticator
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Obtains device access grants and hands out one public signalling client, bound to the account of the first grant.
 */
class DeviceAccessClient(
    private val baseUrl: String,
    private val deviceId: String,
    identity: IdentityRepository,
    private val transport: SignalTransport = BoundRequestSender(),
) {
    /**
     * Serialises authenticate and refresh so the session check and session creation cannot
     * interleave.
     */
    private val mutex = Mutex()
    /**
     * A function reference, so each use reads the server clock again.
     */
    private val clock = ServerClock::now
    /**
     * The buffer gets its own Mutex, separate from mutex above.
     */
    private val httpClient = SampleBuffer(DeviceAuthenticator(baseUrl, deviceId, identity, transport, clock), clock, Mutex())
    /**
     * Set by the first successful authenticate; its account is the one every later grant must
     * match.
     */
    private var cachedSession: AuthenticatedPublicSignalClient? = null

    suspend fun authenticate(): AuthenticatedPublicSignalClient = mutex.withLock {
        val grant = httpClient.fetch()
        // A grant for another device throws IllegalArgumentException before any client is reused
        // or built.
        require(grant.deviceId == deviceId) { "public-device-access-subject-mismatch" }
        // Returns the existing client only when the new grant keeps its account; a different
        // account throws rather than rebinding.
        cachedSession?.let { session ->
            require(session.accountId == grant.accountId) { "public-device-access-account-rebound" }
            return session
        }
        // The token lambda calls httpClient.fetch directly, not authenticate.
        AuthenticatedPublicSignalClient(
            client = PublicSignalClient(
                baseUrl = baseUrl,
                accountId = grant.accountId,
                deviceId = deviceId,
                requestSessionTokenJson = { httpClient.fetch().accessToken },
                transport = transport,
            ),
            accountId = grant.accountId,
        ).also { cachedSession = it }
    }

    suspend fun refresh(force: Boolean): AccessGrant = mutex.withLock {
        // force drops the cached grant before fetching.
        if (force) httpClient.cachedGrant = null
        val grant = httpClient.fetch()
        require(grant.deviceId == deviceId) { "public-device-access-subject-mismatch" }
        // Unlike authenticate, no client is built here; the account is checked only when a session
        // already exists.
        cachedSession?.let { require(it.accountId == grant.accountId) { "public-device-access-account-rebound" } }
        grant
    }

    /** Drops the cached grant and client, so the next authenticate fetches a new grant (EvlaBexController.closeAll). */
    internal fun forgetCachedAccess() {
        httpClient.cachedGrant = null
        cachedSession = null
    }
}
