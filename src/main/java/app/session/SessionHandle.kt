package app.session

import app.net.PreviewTunnel
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * A port preview's hold on the session kernel (app.net.PreviewSession's connector hands it out): [session] is the
 * permit the preview runs under, its requests go through the [PreviewSession] of [requestId], and each local
 * connection opens its own preview stream channel on the controller's peer.
 */
class SessionHandle(
    private val controller: SessionController,
    val session: Permit,
    requestId: String,
    onCancel: () -> Any?,
) {
    private val preview = PreviewSession(controller, session, requestId, onCancel)

    fun isPreviewCurrent(): Boolean = preview.isPreviewCurrent()

    suspend fun listPorts(): PreviewPortList = preview.listPorts()

    /** The host's ports; empty while the host has preview turned off. */
    suspend fun listPreviewPorts(): List<PreviewPort> = listPorts().ports

    internal suspend fun openPreviewChannel(tunnel: PreviewTunnel): DataChannelSender =
        controller.requireMediaSource().openPreviewChannel(session, tunnel)

    /**
     * Asks the host for the preview status every [KEEP_ALIVE_MS] while the preview stays current, so the host
     * keeps the forwarded port open; a failed request ends it. The interval is a guess.
     */
    suspend fun keepAlive() {
        while (isPreviewCurrent()) {
            delay(KEEP_ALIVE_MS)
            try {
                preview.getStatus()
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                return
            }
        }
    }

    /** Closes the preview's session request; its cancel action runs even if the close fails. */
    suspend fun close() = preview.runWithCleanup()

    private companion object {
        const val KEEP_ALIVE_MS = 15_000L
    }
}

/** The broker refused a session request with [code] (e.g. session-kernel-preview-unsupported). */
class BrokerRejectedException2(val code: String) : IllegalStateException("kernel-broker-rejected:$code")
