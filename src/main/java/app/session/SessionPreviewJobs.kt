package app.session

import app.net.PreviewTunnel
import org.webrtc.DataChannel

// Kotlin forms of RemoteSessionController's preview-channel coroutines (the Java SuspendLambda classes
// ChannelStateCheck and PreviewChannelOpener are their compiler output).

/**
 * Follows a preview channel's state while [sender] still owns it: OPEN tells the tunnel, CLOSING/CLOSED release it.
 * DataChannelObserver launches it on each state change.
 */
internal suspend fun RemoteSessionController.checkChannelState(
    channel: DataChannel,
    sender: DataChannelSender,
    tunnel: PreviewTunnel,
) {
    if (channelOwners[channel]?.first == sender) {
        when (channel.state()) {
            DataChannel.State.OPEN -> tunnel.onChannelOpen()
            DataChannel.State.CLOSING, DataChannel.State.CLOSED -> releaseChannelObserver(channel)
            else -> {}
        }
    }
}

/**
 * Opens an ordered preview stream channel for [tunnel] (at most 32 tracked channels) and returns its sender; the
 * preview session's handle calls it for each local connection.
 */
internal suspend fun RemoteSessionController.openPreviewChannel(
    permit: Permit,
    tunnel: PreviewTunnel,
): DataChannelSender {
    if (isCurrent(permit) && terminalMode && sessionState.value.transportConnected) {
        if (channelOwners.size >= 32) {
            throw IllegalStateException("too-many-streams")
        }
        val connection = peerConnection
        if (connection != null) {
            val init = DataChannel.Init()
            init.ordered = true
            val channel = connection.createDataChannel("codow-preview-stream-v1", init)
                ?: throw IllegalArgumentException("kernel-preview-channel")
            return trackPreviewChannel(channel, tunnel)
        }
    }
    throw IllegalStateException("kernel-preview-retired")
}

/** Makes the new preview stream [channel] the [tunnel]'s: its owner is recorded, its events go to the tunnel. */
internal fun RemoteSessionController.trackPreviewChannel(channel: DataChannel, tunnel: PreviewTunnel): DataChannelSender {
    val pair = Pair(DataChannelSender(this, channel), tunnel)
    // Recorded before the observer is attached, so callbacks find this sender as owner.
    channelOwners[channel] = pair
    channel.registerObserver(DataChannelObserver(tunnel, this, channel, pair.first))
    // A channel already OPEN at creation gets its open notice here.
    if (channel.state() == DataChannel.State.OPEN) {
        tunnel.onChannelOpen()
    }
    return pair.first
}
