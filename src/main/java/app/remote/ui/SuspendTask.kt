/*
 * Runs one of several short coroutine blocks, chosen by caseId, over three untyped captured
 * arguments. create copies the captured values into a fresh instance, and for cases 12 and 13 it
 * stores the coroutine's receiver in arg3. invoke builds that copy and runs invokeSuspend once.
 * invokeSuspend casts arg1 to arg3 by case and does the work: it updates selection and port state,
 * resizes the terminal, keeps the WebRTC session's bookkeeping, launches a payment, sends a JSON
 * POST, writes a preference or loads status icons. No branch has a suspension point, so each block
 * returns its value directly.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package app.remote.ui

import android.app.Activity
import android.content.Context
import android.graphics.BitmapFactory
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import app.accountidentity.DeviceKeySource
import app.accountidentity.IdentityManager
import app.commerce.ActivityPaymentLauncher
import app.commerce.AlipayAppLaunchRequest
import app.commerce.PayOutcome
import app.network.HttpBodyReader
import app.network.JsonHttpResponse
import app.security.LanUrlGuard
import app.observer.ObserverJob
import app.observer.ObserverModel
import app.preview.ControlTask
import app.net.PreviewSession
import app.net.PreviewUiState
import app.session.PeerSession
import app.session.Permit
import app.session.RemoteSessionController
import app.source.ObservedSource
import app.terminal.TerminalSession
import app.terminal.SessionStatus
import app.terminal.TerminalUiState
import app.video.TrackSink
import com.alipay.sdk.app.PayTask
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.webrtc.DataChannel
import org.webrtc.VideoTrack
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.SuspendLambda

/** Suspend blocks for UI, payment, session and network work, selected by [caseId]. */
class SuspendTask : SuspendLambda, Function2<Any?, Continuation<Any?>, Any?> {
    /**
     * Chooses both the branch in invokeSuspend and the constructor that create uses.
     */
    val caseId: Int
    /**
     * The types of arg1, arg2 and arg3 depend on caseId and are fixed only by the casts in
     * invokeSuspend; a mismatched caller fails there with ClassCastException.
     */
    val arg1: Any?
    val arg2: Any?
    var arg3: Any?

    constructor(arg1: Any?, arg2: Any?, completion: Continuation<Any?>?, caseId: Int) : super(2, completion) {
        this.caseId = caseId
        this.arg1 = arg1
        this.arg2 = arg2
        // arg3 starts out null here; for cases 12 and 13, create fills it in afterwards from the
        // receiver value.
        this.arg3 = null
    }

    /**
     * Takes its parameters in the order arg3, arg1, arg2, which is the order create's default
     * branch passes them.
     */
    constructor(arg3: Any?, arg1: Any?, arg2: Any?, completion: Continuation<Any?>?, caseId: Int) : super(2, completion) {
        this.caseId = caseId
        this.arg3 = arg3
        this.arg1 = arg1
        this.arg2 = arg2
    }

    /**
     * Requires arg1 to be a MutableState; create uses it for cases 2 and 3, which both read arg1
     * as state.
     */
    constructor(
        arg3: Any?,
        arg2: Any?,
        arg1: MutableState<*>,
        completion: Continuation<Any?>?,
        caseId: Int,
    ) : super(2, completion) {
        this.caseId = caseId
        this.arg3 = arg3
        this.arg2 = arg2
        this.arg1 = arg1
    }

    /**
     * Each call returns a new instance, so one captured block can run many times without instances
     * sharing an arg3; value is used only by cases 12 and 13.
     */
    override fun create(value: Any?, completion: Continuation<*>): Continuation<Unit> {
        val continuation = completion as Continuation<Any?>
        val task =
            when (caseId) {
                2, 3 -> SuspendTask(arg3, arg2, arg1 as MutableState<*>, continuation, caseId)
                // These blocks take the coroutine's receiver as their third argument.
                12, 13 -> SuspendTask(arg1, arg2, continuation, caseId).also { it.arg3 = value }
                else -> SuspendTask(arg3, arg1, arg2, continuation, caseId)
            }
        return task as Continuation<Unit>
    }

    override fun invoke(p1: Any?, p2: Continuation<Any?>): Any? {
        val task = create(p1, p2) as SuspendTask
        return when (caseId) {
            // These cases pass the block's value back to the caller (icon pair, PayOutcome,
            // JsonHttpResponse, signature, Job, the probe's complete() Boolean); every other case
            // has its value dropped and returns Unit.
            3, 4, 8, 10, 11, 13, 14 -> task.invokeSuspend(Result.success(Unit))
            else -> {
                task.invokeSuspend(Result.success(Unit))
                Unit
            }
        }
    }

    public override fun invokeSuspend(result: Result<Any?>): Any? {
        // Rethrows a failure handed in on resumption; invoke always passes success, so this only
        // matters for other resumers.
        result.getOrThrow()
        return when (caseId) {
            0 -> { // Mirror the last device id into the selection; drop a selection that no longer applies.
                val selected = arg1 as MutableState<String?>
                val source = arg3 as RemoteSourceState
                val lastDeviceId = source.lastDeviceId
                if (lastDeviceId != null) selected.value = lastDeviceId
                // Example: if lastDeviceId is null, the selection is "b", the active source is "b"
                // and the switch did not fail, the verdict goes to NONE and the selection is
                // cleared; with a non-null lastDeviceId this block is skipped.
                if (source.lastDeviceId == null && selected.value != null) {
                    if (!source.remoteSourceSwitchFailed &&
                        source.activeRemoteSourceId == selected.value
                    ) {
                        (arg2 as MutableState<SourceVerdict>).value = SourceVerdict.NONE
                    }
                    selected.value = null
                }
                Unit
            }
            1 -> { // Adopt a freshly picked port and clear 'starting'
                // A null port leaves both states as they are, so the flag stays set until a real
                // port arrives.
                val nextPort = arg3 as String?
                if (nextPort != null) {
                    (arg1 as MutableState<String?>).value = nextPort
                    (arg2 as MutableState<Boolean>).value = false
                }
                Unit
            }
            2 -> { // Reset a token bound to another input surface; cancel the running job once no token is left.
                val holder = arg3 as SessionTokenHolder
                val surface = arg2 as InputSurface
                val token = holder.token
                if (token != null && !token.inputBinding.matches(surface)) holder.reset()
                // Reads holder.token again so it sees what reset() did; the job in arg1 is
                // cancelled whenever no token remains, including when none was held to begin with.
                if (holder.token == null) (arg1 as MutableState<Job?>).value?.cancel()
                Unit
            }
            3 -> {
                val density = arg2 as Context

                val theme = arg3 as StatusTheme

                // Loads the base icon with an empty size tag; a missing asset throws IOException
                // and an undecodable one throws IllegalArgumentException.
                val fallback = loadStatusIcon(density, theme, "")

                val named =

                    if ((arg1 as MutableState<Boolean>).value) {

                        // Example: with theme.count = 3, the tags are "_00", "_01" and "_02"; from
                        // index 100 the tag has three digits, because padStart only pads and never
                        // cuts.
                        List(theme.count) { i -> loadStatusIcon(density, theme, "_" + i.toString().padStart(2, '0')) }

                    } else {

                        emptyList()

                    }

                fallback to named
            }

            4 -> {
                val payload = arg1 as Activity
                val order = arg2 as AlipayAppLaunchRequest
                val launcher = arg3 as ActivityPaymentLauncher
                // The payment SDK is never called unless the launcher reports launching and the
                // Activity is still alive.
                if (!launcher.launching() || payload.isFinishing || payload.isDestroyed) {
                    PayOutcome.FAILED
                } else {
                    // payV2 blocks until the payment flow returns. Three status strings map to
                    // ACCEPTED and one to CANCELLED; any other value, or a missing key read as
                    // null, gives FAILED.
                    when (
                        PayTask(payload).payV2(order.orderString, true)["resultStatus"]
                    ) {
                        "9000",
                        "8000",
                        "6004",
                        -> PayOutcome.ACCEPTED
                        "6001" -> PayOutcome.CANCELLED
                        else -> PayOutcome.FAILED
                    }
                }
            }
            5 -> { // Data channel opened: run the pending action if it is still the session's channel.
                val controller = arg3 as RemoteSessionController
                // The identity check on the channel keeps a channel from a replaced connection
                // from draining the session's action.
                if (controller.isCurrent(arg1 as Permit) &&
                    controller.inputDataChannel === arg2 as DataChannel
                ) {
                    controller.drainPendingAction()
                }
                Unit
            }
            6 -> { // Queue the action for a live session and run it.
                val controller = arg3 as RemoteSessionController
                val session = arg1 as Permit
                val action = arg2 as () -> Boolean
                if (controller.isCurrent(session) &&
                    !controller.shuttingDown &&
                    !controller.pendingFlushActive
                ) {
                    // The action is stored with its permit before the drain; if the session is
                    // stale, shutting down or already flushing, the action is dropped, not queued.
                    controller.pendingAction = session to action
                    controller.drainPendingAction()
                }
                Unit
            }
            7 -> { // A second video track fails the session; the first one gets a sink and is published.
                val c = arg3 as RemoteSessionController
                val permit = arg1 as Permit
                val track = arg2 as VideoTrack
                if (c.isCurrent(permit)) {
                    val current = c.remoteVideoTrack
                    // Trace: no current track installs this one; the same track again does
                    // nothing; a different track fails the session.
                    if (current != null && current !== track) {
                        c.failSession("kernel-multiple-video-tracks")
                    } else if (current !== track) {
                        c.remoteVideoTrack = track
                        c.videoSink = TrackSink(c, permit, track, 5)
                        track.addSink(c.videoSink)
                        // Publishes the track through a copy of sessionState so observers of that
                        // state see the new value.
                        c.sessionState.value = c.sessionState.value.copy(remoteVideoTrack = track)
                    }
                }
                Unit
            }
            8 -> { // Settle the standby probe: keep the peer if the probe is still current, else close it.
                val probe = arg1 as CompletableDeferred<PeerSession?>
                val lastFrame = arg2 as PeerSession?
                val c = arg3 as RemoteSessionController
                // Trace: if the probe is still current and has peer p, p is kept and the probe
                // completes with p. If the probe was replaced, p is closed and the probe completes
                // with null, unless lastFrameAt already holds p.
                if (c.standbyJob === probe && lastFrame != null) {
                    c.lastFrameAt = lastFrame
                } else if (lastFrame != null) {
                    RemoteSessionController.closePeer(lastFrame)
                }
                // Standby fields are cleared only while this probe is still the current one, so a
                // newer probe's bookkeeping stays intact.
                if (c.standbyJob === probe) {
                    c.standbyJob = null
                    c.standbyStartedAt = -1L
                }
                // complete() returns false when the deferred was already completed; that Boolean
                // is this case's result.
                probe.complete(if (c.lastFrameAt === lastFrame) lastFrame else null)
            }
            9 -> {
                val c = arg3 as RemoteSessionController
                val pending = arg2 as Pair<Long, Any?>
                // Removing the id doubles as deduplication: only the first acknowledgment on the
                // current session records a timestamp, and a repeated id does nothing.
                if (c.currentSession === arg1 as Permit &&
                    c.pendingInputs.remove(pending.first) != null
                ) {
                    c.pendingPointerBuffer.record(pending.first, SystemClock.elapsedRealtime())
                }
                Unit
            }
            10 -> { // JSON POST request
                val url = arg3 as String
                LanUrlGuard.check(url)
                val connection = URL(url).openConnection() as HttpURLConnection
                // With redirects off, a 3xx response comes back as the response code and is read
                // from the error stream instead of being followed.
                connection.instanceFollowRedirects = false
                try {
                    connection.requestMethod = "POST"
                    connection.connectTimeout = 5000
                    connection.readTimeout = 7000
                    connection.useCaches = false
                    connection.setRequestProperty("Accept", "application/json")
                    // The encoded body may be at most 524288 bytes; larger input throws
                    // IllegalArgumentException before anything is written, and the finally block
                    // still disconnects.
                    val body =
                        (arg1 as String).toByteArray(Charsets.UTF_8).also {
                            require(it.size <= 524288) { "http-request-size" }
                        }
                    connection.doOutput = true
                    // Fixed-length mode sends the exact byte count as Content-Length and streams
                    // the body without buffering it.
                    connection.setFixedLengthStreamingMode(body.size)
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use { it.write(body) }
                    val code = connection.responseCode
                    // Responses outside 200..299 are read from the error stream, and the reader
                    // gets whichever stream was picked.
                    val stream = if (code in 200..299) connection.inputStream else connection.errorStream
                    JsonHttpResponse(code, (arg2 as HttpBodyReader).read(stream))
                } finally {
                    // Disconnecting in finally releases the connection on success, on timeouts and
                    // on the size failure alike.
                    connection.disconnect()
                }
            }

            // Returns the signature produced for the given key source and payload text.
            11 -> { IdentityManager.signPayload(arg3 as IdentityManager, arg1 as DeviceKeySource, arg2 as String) }

            12 -> {
                (arg3 as MutablePreferences)[arg1 as Preferences.Key<Long>] = arg2 as Long
                Unit
            }

            13 -> { // Start both observers undispatched; the second job is the result.
                val scope = arg3 as CoroutineScope
                val source = arg1 as ObservedSource
                val model = arg2 as ObserverModel
                // UNDISPATCHED runs each observer on the current thread up to its first
                // suspension, so the first one starts before the second is launched. Only the
                // second Job is returned; the first stays a child of the scope.
                scope.launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = ObserverJob(source, model, null, 1) as suspend CoroutineScope.() -> Unit,
                )
                scope.launch(
                    start = CoroutineStart.UNDISPATCHED,
                    block = ObserverJob(source, model, null, 2) as suspend CoroutineScope.() -> Unit,
                )
            }

            14 -> { // Resize right away when idle, otherwise store the clamped size for later.
                // A null size leaves the terminal untouched.
                val size = (arg1 as MutableState<Pair<Int, Int>?>).value
                if (size != null) {
                    val (columns, rows) = size
                    val state = arg2 as MutableState<TerminalUiState>
                    val terminal = arg3 as TerminalSession
                    // In the idle case with nothing pending, the raw size is applied at once
                    // without clamping.
                    if (state.value.phase == SessionStatus.IDLE && state.value.pending == null) {
                        terminal.resize(columns, rows)
                    } else {
                        // Example: 200 by 3 is clamped to 160 by 5; if that equals requestedSize,
                        // neither field is written.
                        val requested = Pair(columns.coerceIn(20, 160), rows.coerceIn(5, 60))
                        // Both fields change together under terminal.lock, so a reader holding the
                        // lock sees a matching pair.
                        synchronized(terminal.lock) {
                            if (requested != terminal.requestedSize) {
                                terminal.requestedSize = requested
                                terminal.pendingSize = requested
                            }
                        }
                    }
                }
                Unit
            }

            else -> { // Open the given port, or start the session if nothing is running yet.
                // This branch covers every caseId not listed above.
                val open = arg1 as PreviewSession
                val snapshot = arg2 as State<PreviewUiState>
                val currentPort = arg3 as Int?
                if (currentPort != null && snapshot.value.port == null) {
                    open.launchWork(ControlTask(currentPort, open, null))
                } else {
                    val uiState = open.uiState
                    if (uiState.value.ports == null && uiState.value.port == null) {
                        open.launchWork(BackgroundTask(open, null, 7))
                    }
                }
                Unit
            }
        }
    }

    companion object {
        /**
         * Builds the asset path from theme.lightIcon and sizeTag. use closes the stream even on
         * failure, and requireNotNull turns a failed decode into IllegalArgumentException.
         */
        @JvmStatic
        @Throws(IOException::class)
        fun loadStatusIcon(
            context: Context,
            theme: StatusTheme,
            sizeTag: String,
        ): ImageBitmap =
            context.assets.open("remote-status/acme_status_${theme.lightIcon}$sizeTag.png")
                .use { inputStream -> requireNotNull(BitmapFactory.decodeStream(inputStream)).asImageBitmap() }
    }
}
