package app.remote.ui

import remote.session.ConnectProgress
import remote.session.ConnectionStage
import remote.session.RemoteSession
import remote.session.StageStatus

/** Timing of a quick connect across the connect timeline of the remote session. */
object QuickConnectMetrics {
    /**
     * After a quick connect switched its source, the timeline starts again from [startedAtMs] with every step up to
     * SOURCE_SELECTED reached at [nowMs], so the first frame is timed from the switch. Without [previousCapture] (no
     * capture was active before) the run is left as it is. A guess from the name and the caller; the caller holds
     * the timeline's lock.
     */
    fun resetRouteTimeline(session: RemoteSession, previousCapture: Any?, startedAtMs: Long, nowMs: Long) {
        if (previousCapture == null) return
        val timeline = session.routeTimeline
        val steps = timeline.progress?.steps ?: ConnectionStage.values().toList()
        var progress = ConnectProgress(steps, startedAtMs)
        for (step in steps) {
            progress = progress.advance(step, StageStatus.REACHED, nowMs, null)
            if (step == ConnectionStage.SOURCE_SELECTED) break
        }
        timeline.update(progress)
    }
}
