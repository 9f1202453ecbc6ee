package app.remote.ui

import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.MutableState
import app.remote.session.RemoteSessionFailureClass
import app.session.SessionController
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.delay
import org.webrtc.VideoTrack

// Keeps the pulse clock ticking until the magic-button animation has outlived its rule's lifetime.
private suspend fun animateFrameTimer(
	pulseFrameTime: MutableState<Long>,
	magicAnimation: MutableState<MagicButtonSnapshot>,
) {
	val animation = magicAnimation.value
	val rule = MagicButtonRules.rules[animation.signals.phase]
	// A kind with no rule gets zero lifetime, so endTime equals the start time and the loop
	// usually never runs.
	val endTime = animation.signals.startedAt + (rule?.lifetimeMs ?: 0L)
	pulseFrameTime.value = SystemClock.uptimeMillis()
	while (pulseFrameTime.value < endTime) {
		// Ticks at most every 100 ms and clamps the last wait. For example, 250 ms left gives
		// waits of 100, 100, 50.
		delay(minOf(100L, endTime - pulseFrameTime.value))
		pulseFrameTime.value = SystemClock.uptimeMillis()
	}
}

// Releases remote media when the app goes to the background, as long as the session is still the same one.
private suspend fun ControllerViewModel.resumeAfterStop(
	generation: Long,
	configRevision: String,
) {
	stopSession()
	if (captureActive) return
	// Stop here if another generation or host took over while the session was stopping.
	if (lastUpdateTime != generation || uiState.value.liveSessionHostId != configRevision) return
	resetSession()
	if (remoteSession.hasActiveSession()) {
		val s = remoteSession.mediaState.value
		if (s.connected &&
			(activeConnection?.getActiveHandle()?.isExpired == true)) {
			// When connected with an expired handle, this waits 30 s before deciding to release
			// media.
			delay(30_000)
		}
	}
	if (captureActive) return
	// Rechecked because the session may have changed during the suspending calls above.
	if (lastUpdateTime != generation || uiState.value.liveSessionHostId != configRevision) return
	if (uiState.value.activeRemoteSourceId != null) {
		activeConnection?.reportFailure(app.remote.session.RemoteSessionFailureClass.APP, true)
		remoteSession.endSession("PAUSED", "应用进入后台，远程画面已安全释放")
		uiState.value =
			uiState.value.copy(
				diagnostic = "应用在后台 · 保留设备与来源，媒体和实体键盘已安全释放",
			)
	}
	if (captureActive && lastUpdateTime != generation) {
		reconcileSession()
	}
}

/**
 * Hands the video track to the remote session and refreshes the controller
 * when that track is still the session's current one.
 */
internal suspend fun ControllerViewModel.onVideoTrackAttached(videoTrack: VideoTrack, generation: Long) {
	remoteSession.attachTrack(videoTrack, generation.toInt(), remoteSession.sessionId.orEmpty())
	// Only reconcile if the track is still the session's current video track
	if (remoteSession.mediaState.value.videoTrack == videoTrack) {
		currentMode = controllerHeaderTitle()
		syncCurrentSession()
	}
}

/**
 * Reports a failure of class [kind] of this kernel session ([fatal]: the session ends after it). Guess: the report
 * goes to the log, as the connect diagnostics do (no other sink for it appears in the app).
 */
private fun SessionController.reportFailure(kind: RemoteSessionFailureClass, fatal: Boolean) {
	Log.w("ArcController", "remote session failure: ${kind.name.lowercase()}, fatal=$fatal")
}
