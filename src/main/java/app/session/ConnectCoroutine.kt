package app.session

import kotlinx.coroutines.sync.withLock

// Holds startLock; tears down with fallbackName only while session is still the active one.
internal suspend fun SessionController.connectCoroutine(session: ConnectionSession, fallbackName: String) {
    startLock.withLock {
        // Compared by identity, so a session that has already been replaced leaves the newer one
        // untouched.
        if (activeSession === session) {
            teardownOnDispatcher(fallbackName, true)
        }
    }
}

// As connectCoroutine, but prefers the name held in session.pendingRequest over fallbackName.
internal suspend fun SessionController.connectCoroutineResolved(session: ConnectionSession, fallbackName: String) {
    startLock.withLock {
        if (activeSession === session) {
            // A null pendingRequest falls back to fallbackName. The check and the teardown both
            // run under startLock.
            teardownOnDispatcher(session.pendingRequest.get() ?: fallbackName, true)
        }
    }
}
