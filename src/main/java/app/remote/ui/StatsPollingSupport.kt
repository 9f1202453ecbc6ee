package app.remote.ui

import android.os.SystemClock
import app.session.ActiveMode
import app.session.KernelBinding
import app.session.MediaSessionView
import app.session.MediaState
import app.session.MediaStateCaps
import app.session.PerfConfig
import app.session.Permit
import app.session.ReceiverSample
import app.session.RemoteSessionController
import app.session.SessionTunables
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.StateFlow
import remote.session.RemoteSession

// The names StatsPollingCoroutine reads, pointed at the members that hold them.

/** The permit of the kernel session in progress ([RemoteSessionController.currentSession]). */
internal val RemoteSessionController.activePermit: Permit? get() = currentSession

/** The media state that the kernel's media-state poll publishes ([RemoteSessionController.statsState]). */
internal val RemoteSessionController.mediaState: StateFlow<MediaSessionView> get() = statsState.mediaView

/** The host's media state in a media view. */
internal val MediaSessionView.frameInfo: MediaState? get() = state

/** What the host's media state says of the receiver: its capabilities. */
internal val MediaState.receiver: MediaStateCaps get() = caps

/** Whether the host takes media feedback from the receiver. */
internal val MediaStateCaps.feedbackEnabled: Boolean get() = feedback

/** The kernel binding a permit was granted for (its generation is the media session's). */
internal val Permit.target: KernelBinding get() = binding

/** The session tunables now in force ([ActiveMode.current]). */
internal val SessionTunables.Companion.current: SessionTunables get() = ActiveMode.current

/** The receiver-feedback settings of the tunables: their perf block. */
internal val SessionTunables.feedback: PerfConfig get() = perf

/**
 * The decoder's last stats window: the frames received, shown and dropped (discarded) that the network stats collector
 * saw between its last two samples, with the loss and the decode time per frame; null before two samples.
 */
internal val RemoteSessionController.receiverSample: ReceiverSample?
    get() {
        val now = SystemClock.elapsedRealtime()
        val snapshot = statsCollector?.snapshot(now) ?: return null
        val frames = snapshot.receiverFrames ?: return null
        val shown = (frames.decodedFrames - frames.discardedFrames).coerceAtLeast(0.0)
        return ReceiverSample(now, frames.windowMs, frames.receivedFrames, shown, frames.discardedFrames, snapshot.lossPercent, snapshot.decodeMs, "")
    }

/** The length of a sample's window. */
internal val ReceiverSample.windowMs: Long get() = elapsedMs

/** The frames decoded in a sample's window: those shown and those dropped after decoding. */
internal val ReceiverSample.decodedFrames: Double get() = shown + dropped

/** The frames dropped in a sample's window. */
internal val ReceiverSample.droppedFrames: Double get() = dropped

/** The decode time per frame of a sample's window, in whole ms. */
internal val ReceiverSample.detail: Int? get() = decodeMs?.roundToInt()

/** The connection generation that a LAN session's stats poll belongs to ([RemoteSession.generation]). */
internal val RemoteSession.statsGeneration: AtomicInteger get() = generation
