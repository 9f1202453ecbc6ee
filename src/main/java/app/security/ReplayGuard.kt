package app.security

import java.time.Instant

/**
 * What one signal session has accepted: each signal id until it may be dropped, and the last
 * sequence number per sender. The session reads and records both under this object's lock.
 */
class ReplayGuard {
    val seenSignals: MutableMap<String, Instant> = HashMap()
    val sequences: MutableMap<String, Int> = HashMap()
}
