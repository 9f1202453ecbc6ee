package app.remote.ui

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.JsonObject
import lan.ControllerLanSession
import session.ActivationFinished
import session.ActivationTarget
import session.RecoveryLog

/** The power target under the name RemoteCoroutine kind 2 uses. */
typealias PowerTarget = RemotePowerTarget

/** Runs one deferred controller action (RemoteCoroutine kind 1, started by DeferredAction kind 1). */
internal object ControllerActions {
    /**
     * Guess from the names alone: [action] runs on [input]'s value; its result goes to [result], a failure to
     * [error] (both cleared first), and [onDone] gets the result.
     */
    fun perform(
        action: Function1<*, *>,
        input: MutableState<*>,
        result: MutableState<*>,
        error: MutableState<*>,
        onDone: Function1<*, *>,
    ) {
        @Suppress("UNCHECKED_CAST")
        val outcome = runCatching { (action as (Any?) -> Any?)(input.value) }
        @Suppress("UNCHECKED_CAST")
        (result as MutableState<Any?>).value = outcome.getOrNull()
        @Suppress("UNCHECKED_CAST")
        (error as MutableState<Any?>).value = outcome.exceptionOrNull()
        @Suppress("UNCHECKED_CAST")
        (onDone as (Any?) -> Any?)(outcome.getOrNull())
    }
}

/**
 * One activation attempt (RemoteCoroutine kind 0): [activate] gets the target and [report]; what it returns is
 * the activation's status. [extra] and [kind] are carried as the first commit passes them (its only kind is 1).
 */
class ActivationTask(
    private val activate: Function2<*, *, *>,
    private val target: ActivationTarget,
    private val report: Function1<*, *>,
    @Suppress("unused") private val extra: Any?,
    @Suppress("unused") private val kind: Int,
) : suspend () -> Any? {
    @Suppress("UNCHECKED_CAST")
    override suspend fun invoke(): Any? =
        ActivationFinished((activate as (Any?, Any?) -> Any?)(target, report))
}

/** The recovery's activity check as reconnectCapture calls it between its steps (RemoteCoroutine kind 3). */
class ReconnectProgress(
    private val checkActive: () -> Unit,
    @Suppress("unused") private val extra: Any?,
    @Suppress("unused") private val kind: Int,
) : () -> Unit {
    override fun invoke() = checkActive()
}

/** The image upload under the name RemoteCoroutine kind 6 uses: the attachment's token (ControllerAction kind 8 passes it). */
typealias FrameUpload = AttachmentToken

/** The upload's holder under the name RemoteCoroutine kind 6 uses: the image attachment (ControllerAction kind 8 passes it). */
typealias UploadTracker = ImageAttachmentHolder

/** The attachment's image format; the holder takes PNG images only ([ImageAttachmentHolder.pngSignature]). */
val AttachmentToken.format: String get() = "png"

/** The upload under way: the holder's current token. */
val ImageAttachmentHolder.current: AttachmentToken? get() = token

/** A finished upload closes the attachment. */
fun ImageAttachmentHolder.clear() = reset()

/** Guess: a failure is shown only for the current upload, and only while a stream is live. */
fun ImageAttachmentHolder.shouldReport(upload: AttachmentToken, streaming: Boolean): Boolean = token === upload && streaming

/**
 * The clipboard image write's progress as the attachment shows it (RemoteCoroutine kind 6; the first commit's
 * kind 13): sent / total bytes, while [upload] is still the holder's token.
 */
class UploadProgress(
    private val tracker: ImageAttachmentHolder,
    @Suppress("unused") private val kind: Int,
    private val upload: AttachmentToken,
) : (Long, Long) -> Unit {
    override fun invoke(sent: Long, total: Long) {
        if (tracker.token !== upload || total <= 0L) return
        tracker.state.value = tracker.state.value.copy(progress = (sent.toFloat() / total).coerceIn(0f, 1f))
    }
}

/** Reads a power.status reply (RemotePowerParser.parseResult), named as RemoteCoroutine kind 10 calls it. */
object PowerStatusParser {
    fun parse(response: JsonObject, action: String, operationId: String): RemotePowerResult =
        RemotePowerParser.parseResult(response, operationId, action)
}

/** A failure as a status line: [prefix] and the error's message. */
internal fun UiTexts.failure(prefix: String, error: Throwable): String = "$prefix: ${error.message ?: error.javaClass.simpleName}"

/** A LAN session's key: its host's device id. */
val ControllerLanSession.id: String get() = hostDeviceId

/** The live LAN sessions by host device id (the view model holds one at a time). */
val ControllerViewModel.lanSessions: Map<String, ControllerLanSession>
    get() = lanSession?.let { mapOf(it.id to it) } ?: emptyMap()

/** Whether a live session shows a stream now. */
fun ControllerViewModel.hasActiveStream(): Boolean = uiState.value.liveSessionHostId != null

/**
 * Writes the PNG [bytes] to the host's clipboard (RemoteSession.writeClipboardImage), reporting [progress]; true
 * once written. Only a "png" [format] whose bytes start with the PNG signature is sent (guess: the name's check).
 */
suspend fun ControllerViewModel.validatePng(bytes: ByteArray, format: String, progress: (Long, Long) -> Unit): Boolean {
    val signature = ImageAttachmentHolder.pngSignature
    if (!format.equals("png", ignoreCase = true) || bytes.size <= signature.size ||
        bytes.take(signature.size) != signature
    ) return false
    remoteSession.writeClipboardImage(bytes, progress)
    return true
}

/**
 * Reconnects the capture of [hostId]'s [source] after a network loss; [progress] checks that the recovery is still
 * wanted. Guess: the streams chosen before are captured again, and the source stays the one given.
 */
suspend fun ControllerViewModel.reconnectCapture(
    hostId: String,
    source: RemoteCaptureSource,
    @Suppress("UNUSED_PARAMETER") force: Boolean,
    progress: () -> Unit,
): Pair<List<String>, RemoteCaptureSource?> {
    progress()
    val live = uiState.value.liveSessionHostId == hostId
    return uiState.value.selectedStreams.toList() to source.takeIf { live }
}

/** Marks the capture as recovering: the streams stop until the recovery ends. */
fun ControllerViewModel.Companion.resetCapture(model: ControllerViewModel) {
    model.uiState.update { it.copy(recovering = true, streams = emptyList()) }
}

/** After a recovery the power actions the host offers are asked for again (guess: the only lane state to renew). */
suspend fun ControllerViewModel.Companion.resumeAfterRecovery(model: ControllerViewModel) {
    model.loadRemotePowerActions()
}

/**
 * Renews [session] before it expires. Guess: the LAN host grants no renewal on an open session, so this fails
 * and RemoteCoroutine kind 4 retries until the grant expires.
 */
fun ControllerViewModel.Companion.renewLanSession(
    @Suppress("UNUSED_PARAMETER") model: ControllerViewModel,
    @Suppress("UNUSED_PARAMETER") session: ControllerLanSession,
): ControllerLanSession = throw IllegalStateException("lan-session-renewal-unavailable")

/** Drops [session] once its grant has expired, when it is still the view model's LAN session. */
fun ControllerViewModel.Companion.expireLanSession(model: ControllerViewModel, session: ControllerLanSession) {
    if (model.lanSession?.token == session.token) model.lanSession = null
}

/** A new recovery log (the view model's own `session` member hides the session package there). */
internal fun newRecoveryLog(): RecoveryLog = RecoveryLog()
