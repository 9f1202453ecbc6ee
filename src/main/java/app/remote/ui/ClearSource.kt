package app.remote.ui

/**
 * A request to clear the remote capture source: LanDiscoveryContinuation's last kind sends its request id through
 * [transport]. Only that member is called; the transport is whatever the caller hands in (a guess from the names).
 */
class ClearSource(val transport: Transport) {
    fun interface Transport {
        suspend fun send(requestId: Long)
    }
}
