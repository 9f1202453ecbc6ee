/*
 * Holds the shared Json settings and bridges callback-based PeerConnection SDP calls into suspend
 * functions. Each wrapper suspends a cancellable coroutine and passes its continuation, cast to
 * CancellableContinuation<Any>, to an observer that resumes it. The shared Json ignores unknown
 * keys, so extra fields in incoming messages do not fail decoding.
 */
package remote.session

import app.evlabex.PublicIceServer
import app.session.IceSdpObserver
import app.session.SdpResumer
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SessionDescription

/** Shared JSON configuration. */
internal val shared = Json { ignoreUnknownKeys = true }

/** Creates an SDP offer. */
@Suppress("UNCHECKED_CAST")
internal suspend fun PeerConnection.createOffer(): SessionDescription = suspendCancellableCoroutine { cont -> createOffer(SdpResumer(cont as CancellableContinuation<Any>, 1), MediaConstraints()) }

/** Applies a local session description. */
@Suppress("UNCHECKED_CAST")
internal suspend fun PeerConnection.setLocalDescription(description: SessionDescription) = suspendCancellableCoroutine<Unit> { cont -> setLocalDescription(IceSdpObserver(cont as CancellableContinuation<Any>, 2), description) }

/** Applies a remote session description. */
@Suppress("UNCHECKED_CAST")
internal suspend fun PeerConnection.setRemoteDescription(description: SessionDescription) = suspendCancellableCoroutine<Unit> { cont -> setRemoteDescription(SdpResumer(cont as CancellableContinuation<Any>, 2), description) }

/** Converts a public ICE server model to a WebRTC native [PeerConnection.IceServer]. */
internal fun PublicIceServer.toIceServer(): PeerConnection.IceServer = PeerConnection.IceServer.builder(urls).apply {
    // Username and password are set only when present, so a server without credentials is built
    // from its URLs alone.
    username?.let { setUsername(it) }
    credential?.let { setPassword(it) }
}.createIceServer()
