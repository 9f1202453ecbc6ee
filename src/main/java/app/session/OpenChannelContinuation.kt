/*
 * Validates a control command and returns a deferred that completes once the session's control
 * data channel is open. The channel is created from the peer connection on first use, with ordered
 * delivery. Later calls reuse that channel and get the same stored deferred. Validation runs
 * before any channel work, so a rejected command creates nothing.
 */
package app.session

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Deferred
import kotlinx.serialization.json.JsonObject
import org.webrtc.DataChannel

suspend fun openChannelContinuation(session: RemoteSessionController, expected: Permit, command: String, params: JsonObject?, idempotencyKey: Long?): Deferred<Unit> {
        // Only composition turns a validation IllegalStateException into
        // KernelWrappedStateException, keeping its message and cause; other commands let it
        // propagate unchanged.
        if (command != "composition") {
            session.validateControlTarget(expected,command,params,idempotencyKey)
        } else {
            try {
                session.validateControlTarget(expected,command,params,idempotencyKey)
            } catch (error: IllegalStateException) {
                throw KernelWrappedStateException(error.message, error)
            }
        }
        session.controlChannel ?: run {
            // A missing peer connection throws IllegalArgumentException here, before any session
            // field is changed.
            val channel = session.peerConnection?.createDataChannel("codow-kernel-service-v1", DataChannel.Init().apply { ordered = true }) ?: throw IllegalArgumentException("Required value was null.")
            session.controlChannel = channel
            session.pendingReply = CompletableDeferred<Unit>()
            channel.registerObserver(SessionChannelObserver(session, expected, channel))
            // Completes the deferred at once when the channel is already open by the time the
            // observer is registered.
            if (channel.state() == DataChannel.State.OPEN) session.pendingReply?.complete(Unit)
        }
        return session.pendingReply ?: throw IllegalStateException("Required value was null.")
    }
