package remote.session

internal suspend fun sendSignalingSuspend(
    client: RemoteSession,
    sessionId: String,
) {
    client.config.sendSignaling(
        client.requireLanSession(),
        client.currentCaptureSource().sessionId,
        sessionId,
    )
}

/**
 * Takes the same arguments as sendSignalingSuspend; only the config call differs.
 */
internal suspend fun sendSignalingSuspendWithRetry(
    client: RemoteSession,
    sessionId: String,
) {
    client.config.sendSignalingWithRetry(
        client.requireLanSession(),
        client.currentCaptureSource().sessionId,
        sessionId,
    )
}
