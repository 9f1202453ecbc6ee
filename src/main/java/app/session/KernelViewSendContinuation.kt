/*
 * Sends one view command over the input data channel and returns its new sequence number with a
 * deferred for the reply. Each command maps to one of the session's pending-request tables. The
 * call refuses unless the caller's permit is still current, that table is empty, and the channel
 * is open and not backed up. The deferred is stored under the sequence before sending and removed
 * again if the channel refuses the send.
 */
package app.session

import java.nio.ByteBuffer
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonObject
import org.webrtc.DataChannel

internal suspend fun kernelViewSendContinuation(session: RemoteSessionController, expected: Permit, command: String, arg: Boolean?, subject: String?, value: Long?, requestId: String?, loading: RemoteViewSize?, timing: JsonObject?, program: Boolean?, udid: String?): Pair<Long, Deferred<JsonObject>> {
        // tv-list, tv-stop and tv-start share one table, so through this function only one of the
        // three can be outstanding at a time; any unlisted command falls to the relay table.
        val pending = when (command) {"network-status"->session.pendingNetworkStatusRequests; "privacy-screen"->session.pendingFits; "codec-h264"->session.pendingDisplayAcks; "tv-list"->session.pendingKernelRequests; "tv-stop"->session.pendingKernelRequests; "tv-start"->session.pendingKernelRequests; "capture-cursor"->session.pendingLaunches; "media-state"->session.pendingRequests; else->session.pendingRelayRequests}
        // capture-cursor must carry arg and every other command must not. privacy-screen also
        // needs control permission. All commands except codec-h264, media-state and capture-cursor
        // wait for a first decoded frame. Any failed condition throws IllegalStateException.
        check(session.currentSession === expected && session.isCurrent(expected) && expected.capabilities.contains("visual.view") && ((command == "capture-cursor") == (arg != null)) && (command != "privacy-screen" || StatusMapper.hasControlPermission(expected.capabilities, session.terminalMode)) && (command == "codec-h264" || command == "media-state" || command == "capture-cursor" || session.sessionState.value.firstDecodedMs != null) && pending.isEmpty())
        val channel = session.inputDataChannel ?: throw IllegalStateException("Required value was null.")
        // A channel with more than 65536 bytes already queued is refused rather than given more
        // data.
        check(channel.state() == DataChannel.State.OPEN && channel.bufferedAmount() <= 65536)
        // The counter advances even if the send below fails, so a failed send's number is not
        // handed out again.
        val sequence = session.outboundSequence + 1; session.outboundSequence = sequence
        val data = SessionValidator.buildViewCommand(expected.binding, sequence, command, subject, value, requestId, loading, timing, arg, program, tvDeviceId = udid)
        val deferred = CompletableDeferred<JsonObject>(); pending[sequence] = deferred
        // Removing the entry on a refused send leaves the table empty for the next call's isEmpty
        // check.
        if (!channel.send(DataChannel.Buffer(ByteBuffer.wrap(data), false))) { pending.remove(sequence); throw IllegalStateException("kernel-view-send-failed") }
        return sequence to deferred
    }
