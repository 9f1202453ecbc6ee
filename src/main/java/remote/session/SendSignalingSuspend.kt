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

/**
 * The capture session a source belongs to, as the LAN signaling request names it: the source's id (a guess; the
 * host keys a capture by the source it shows, as the switch request's wireValue does).
 */
internal val com.obdavan.remote.controller.remote.RemoteCaptureSource.sessionId: String get() = id
