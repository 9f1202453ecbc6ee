/*
 * Builds a per-session quality trace when telemetry is enabled and, at teardown, turns it into a
 * stream report passed to reportTerminalTelemetry. The app version and route lookups are injected
 * as functions. Failures inside them fall back to defaults, so neither creating nor finishing a
 * trace throws from these calls.
 */
package app.session

import app.account.SessionPlanLimits

internal class TraceRecorder(
    val build: Int?,
    private val traceAppVersion: () -> String?,
    private val traceRoute: (String) -> Pair<String?, Int?>,
    private val reportTerminalTelemetry: (String, String) -> Unit,
) {
    fun createTrace(
        generation: Long,
        hostId: String,
        relayed: Boolean,
        relaySessionId: String?,
        tunables: SessionTunables,
        planLimits: SessionPlanLimits?,
        startedAtMs: Long,
    ): SessionQualityTrace? {
        // Only a relayed session without a relaySessionId gets a trace; every other case returns
        // null.
        if (!relayed || relaySessionId != null) return null
        return runCatching {
            // The telemetry name becomes the session id and must match tokenPattern with telemetry
            // enabled. This return leaves createTrace with null.
            val sessionId = tunables.telemetry.name
                ?.takeIf { tunables.telemetry.enabled && SessionTunables.tokenPattern.matches(it) }
                ?: return null
            val appVersion = runCatching(traceAppVersion).getOrNull() ?: "unknown"
            SessionQualityTrace(
                generation = generation,
                hostId = hostId,
                sessionId = sessionId,
                tunablesRevision = tunables.revision,
                planTier = planLimits?.tier,
                appVersion = appVersion,
                startedAtMs = startedAtMs,
                debug = tunables.telemetry.debug,
            )
        }.getOrNull()
    }

    /**
     * Finishes [trace] for a teardown whose stop reason is only a [ReasonCategory]: the report says ENDED
     * unless the session recorded its own end reason.
     */
    fun finishTrace(trace: SessionQualityTrace, category: ReasonCategory, nowMs: Long, firstFrameMs: Long?) =
        finishTrace(trace, SessionEndReason.ENDED, nowMs, firstFrameMs)

    fun finishTrace(
        trace: SessionQualityTrace,
        endReason: SessionEndReason,
        nowMs: Long,
        firstFrameMs: Long?,
    ) {
        val eventLog = trace.eventLog
        runCatching {
            // compareAndSet lets only the first finish per trace produce a report. This return
            // exits finishTrace, so later calls do nothing.
            if (!trace.closed.compareAndSet(false, true)) return
            firstFrameMs?.let(eventLog::recordFirstFrame)

            // A failing route lookup yields null quality and maxFps rather than aborting the
            // report.
            val (quality, maxFps) = runCatching { traceRoute(trace.hostId) }.getOrDefault(null to null)
            val snapshot = eventLog.snapshot()
            // An end reason that the session recorded itself takes precedence
            // over the one passed here.
            val effectiveEndReason = trace.endReason.get() ?: endReason
            // A missing build is reported as 0. The RelayLimits entry indexed by attempt count is
            // passed only for debug traces.
            val info = StreamInfoFactory.buildStreamInfo(
                build ?: 0, trace.tunablesRevision, trace.planTier, trace.appVersion, quality, maxFps,
                trace.startedAtMs, nowMs, snapshot, effectiveEndReason,
                if (trace.debug) RelayLimits.byAttempts[trace.attempts.get()] else null,
            )
            reportTerminalTelemetry(trace.sessionId, info.toJson().toString())
        }
    }
}
