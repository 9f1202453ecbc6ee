package transport

import app.session.ConnectStage
import app.session.FailureCode
import app.session.ReasonCategory
import com.obdavan.remote.controller.remote.RemoteMediaProfile
import device.RemoteTarget
import kotlinx.coroutines.flow.StateFlow

/**
 * A kernel transport session, opened by the caller of RemoteSession.connect (its openSession argument): the
 * signalling channel, the handshake that yields the transport offer, the transport connect, and the failure report.
 */
interface PeerSession {
    val channel: PeerChannel

    /** The offer the handshake produced; null until [handshake] has returned. */
    fun transportOffer(): TransportOffer?

    suspend fun handshake(target: RemoteTarget, withCapture: Boolean, profile: RemoteMediaProfile, requestControl: Boolean)

    /** Connects the media transport for [offer]. */
    suspend fun connectTransport(offer: TransportOffer, withCapture: Boolean): TransportLink

    /** The stages the kernel reports while the session lives. */
    val stages: StateFlow<ConnectStage>

    /** The kernel's error string once the transport ended, else null. */
    val terminalReason: String?

    fun fail(targetId: String, category: ReasonCategory?, cancelReason: String, code: FailureCode)
}

/** The session's signalling channel and the connect stage it stands at. */
class PeerChannel(val stage: ConnectStage)

/** What the host offered for the transport: the capabilities the session is granted. */
class TransportOffer(val capabilities: Set<String>)

/** A connected media transport, named by the kernel's link id. */
class TransportLink(val id: String)
