package app.deviceaccess

import app.evlabex.AccessGrant
import app.task.DeviceAuthenticator
import java.time.Instant
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Holds the last device access grant and fetches a new one when it is missing or expires within
 * 60 seconds of the clock. Clearing cachedGrant forces the next fetch.
 */
class SampleBuffer(
    private val authenticator: DeviceAuthenticator,
    private val clock: () -> Instant,
    private val mutex: Mutex,
) {
    @Volatile
    var cachedGrant: AccessGrant? = null

    suspend fun fetch(): AccessGrant = mutex.withLock {
        cachedGrant?.takeIf { Instant.parse(it.expiresAt).isAfter(clock().plusSeconds(60)) }
            ?: authenticator.send().also { cachedGrant = it }
    }
}
