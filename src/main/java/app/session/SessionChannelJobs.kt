package app.session

import kotlinx.coroutines.CoroutineScope
import org.webrtc.DataChannel
import org.webrtc.MediaStreamTrack

// Kotlin forms of RemoteSessionController's channel and relay coroutines (the Java SuspendLambda
// classes CloseChannelsJob, RelayCredentialRefresh, RtpCapabilityProbe and ChannelCloseAction are
// their compiler output).

/** Closes the controller's channels only while [joinedPermit] and its control channel are still the live ones. */
fun RemoteSessionController.closeChannelsJob(joinedPermit: Permit, userChannel: DataChannel?): suspend CoroutineScope.() -> Unit = {
    // A stale permit or a replaced control channel means a newer session owns the channels.
    if (isCurrent(joinedPermit) && controlChannel == userChannel) {
        closeChannels()
    }
}

/** Hands new relay credentials to the port allocator; false for a permit that is no longer current. */
fun RemoteSessionController.relayCredentialRefresh(permit: Permit, username: String, credential: String): suspend CoroutineScope.() -> Boolean = {
    if (isCurrent(permit)) {
        val allocator = portAllocator
        allocator != null && allocator.refreshRelayCredential(username, credential)
    } else {
        false
    }
}

/** Asks the factory for its video receiver capabilities once; the answer and any failure are dropped. */
fun RemoteSessionController.rtpCapabilityProbe(): suspend CoroutineScope.() -> Unit = {
    runCatching { peerFactory.getRtpReceiverCapabilities(MediaStreamTrack.MediaType.MEDIA_TYPE_VIDEO) }
}

/** Releases [channel]'s observer, again on each launch. */
fun RemoteSessionController.channelCloseAction(channel: DataChannel): suspend CoroutineScope.() -> Unit = {
    releaseChannelObserver(channel)
}
