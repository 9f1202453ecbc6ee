/*
 * Switches the remote capture source and writes the outcome into the view model's UI state. It
 * calls stopSession, shows a progress diagnostic, then reads the media state to choose a path. On
 * public transport it either switches within the session or restarts public media. On LAN it
 * either reuses the session through switchLanSource or reconnects with a new media profile. A
 * switch counts as successful only once the target device shows the expected source with a decoded
 * first frame. The success or failure state is committed only while the context generation, live
 * host and optional token still match, and the private helpers format the log lines.
 */
package app.remote.ui

import android.os.SystemClock
import android.util.Log
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.remote.RemoteCaptureSource
import diag.CoroutineTrace
import java.util.concurrent.CancellationException
import lan.ControllerLanSession
import remote.session.CaptureSourceUtils
import remote.session.ConnectionStage
import remote.session.RemoteSession
import remote.session.RemoteStateException
import remote.session.SourceSwitchTracker
import remote.session.SwitchRequest
import remote.session.SwitchStep
import remote.session.KeyInitContinuation as FrameEvent

/**
 * 切换远端采集来源：公网走同会话切换或重启公网媒体，局域网走会话复用或重建画面。
 * 成功与失败都只在请求仍属于当前上下文时才更新界面状态。
 *
 * @see SwitchBlockReason
 */
internal suspend fun SwitchSourceCoroutine(
    token: ConnectionOperationToken?,
    reportReached: Boolean,
    viewModel: ControllerViewModel,
    isPublic: Boolean,
    source: RemoteCaptureSource,
    publicGeneration: Long,
    targetDeviceId: String,
    switchRequest: SwitchRequest?,
    excludeCurrent: Boolean,
    evlaBex: ControllerLanSession?,
    contextGeneration: Long,
    previousSourceId: String?
) {
    CoroutineTrace.enter()
    val connectionManager = viewModel.remoteSession
    // The pending request is checked before any state changes and again after the switch returns,
    // because the awaited calls can leave the request stale.
    if (token != null) viewModel.verifyPendingRequest(token, targetDeviceId)
    // This snapshot is taken only when reportReached is set. The quick-connect timeline reset
    // later receives it, and it is null otherwise.
    val previousCapture = if (reportReached) connectionManager.activeCapture else null

    viewModel.stopSession()
    // The UI's active source id is remembered only if the media state already has a source. The
    // failure branch restores this id, after adjusting it by connection state.
    var preservePreviousSourceId = if (connectionManager.mediaState.value.source != null) {
        viewModel.uiState.value.activeRemoteSourceId
    } else null

    // The error title is cleared and progress text is shown before switching. The public wording
    // says "same-session switch" even when the restart path is taken later.
    viewModel.uiState.value = viewModel.uiState.value.copy(
        errorTitle = "",
        diagnostic = if (isPublic) "正在同会话切换到 ${CaptureSourceUtils.displayName(source)}" else "正在连接 ${CaptureSourceUtils.displayName(source)}"
    )

    val state = connectionManager.mediaState.value
    // A reason is computed only when no session is active, and TRANSPORT_NOT_PUBLIC is checked
    // before CONTROL_NOT_READY. A non-null reason sends the switch to restartPublicMedia, while a
    // null reason uses switchCaptureSource.
    val publicBlockReason = if (isPublic && !connectionManager.hasActiveSession()) {
        when {
            state.transport != "public" -> SwitchBlockReason.TRANSPORT_NOT_PUBLIC
            !state.controlReady -> SwitchBlockReason.CONTROL_NOT_READY
            else -> null
        }
    } else null
    // The first failing check wins, and any reason forces a rebuild through connect instead of
    // reuse. For example, transport "lan" with a source but no video track gives VIDEO_NOT_READY.
    // The variable is a var because the 404 fallback also sets it.
    var lanBlockReason = if (isPublic) null else when {
        state.transport != "lan" -> RouteSwitchInfo.TRANSPORT_NOT_LAN
        state.source == null -> RouteSwitchInfo.SOURCE_NOT_ACTIVE
        state.videoTrack == null -> RouteSwitchInfo.VIDEO_NOT_READY
        !state.controlReady -> RouteSwitchInfo.CONTROL_NOT_READY
        else -> null
    }

    if (reportReached) {
        RemoteSession.markReached(connectionManager, ConnectionStage.SOURCE_SELECTED)
    }
    // runCatching also captures cancellation, so a cancelled switch reaches the failure branch
    // instead of propagating.
    val switchResult = runCatching {
        // Only the restart path yields a pair: an optional new source list and the source that was
        // reconnected. Every other path evaluates to null.
        val restartResult: Pair<List<RemoteCaptureSource>?, RemoteCaptureSource?>? = if (isPublic && publicBlockReason != null) {
            viewModel.restartPublicMedia(targetDeviceId, source, false) {} as Pair<List<RemoteCaptureSource>?, RemoteCaptureSource?>
        } else {
            if (isPublic) {
                connectionManager.switchCaptureSource(source, switchRequest, publicGeneration, excludeCurrent)
            } else if (lanBlockReason == null) {
                try {
                    val s = requireNotNull(evlaBex)
                    connectionManager.switchLanSource(s, source, switchRequest, publicGeneration)
                } catch (e: Throwable) {
                    // 端点不存在时退回到重建局域网画面
                    if (e !is RemoteStateException || e.code != 404 || e.detail != "not-found") throw e
                    // Setting the reason here makes the success and failure texts report
                    // rebuild-fallback with ENDPOINT_NOT_FOUND instead of stable-lan-reuse.
                    lanBlockReason = RouteSwitchInfo.ENDPOINT_NOT_FOUND
                    val s = requireNotNull(evlaBex)
                    val profile = viewModel.buildMediaProfile()
                    connectionManager.connect(s, source, profile)
                }
            } else {
                val s = requireNotNull(evlaBex)
                val profile = viewModel.buildMediaProfile()
                connectionManager.connect(s, source, profile)
            }
            null
        }
        // On restart, the expected id is the returned source's id, and a null id skips the
        // readiness check. On every other path, the expected id is the requested source's id.
        val connectedDeviceId: String? = if (restartResult != null) restartResult.second?.id else source.id
        if (connectedDeviceId != null) {
            if (token != null) viewModel.verifyPendingRequest(token, targetDeviceId)
            val targetState = connectionManager.mediaState.value
            val routeDesiredId = viewModel.uiState.value.liveSessionHostId
            val targetAccessible = viewModel.isDeviceAccessible(targetDeviceId, targetState)
            val activeId = targetState.source?.id
            val rendered = targetState.decodedFirstFrame
            // A switch that completed without error still fails if any condition here is unmet:
            // the host changed, the device is not accessible, a different source id is active, or
            // no first frame has been decoded.
            if (routeDesiredId != targetDeviceId || !targetAccessible || activeId != connectedDeviceId || !rendered) {
                throw IllegalStateException("画面尚未就绪")
            }
        }
        restartResult
    }
    val switchFailure = switchResult.exceptionOrNull()
    // If any of these conditions is false, neither branch runs and the UI keeps the progress state
    // set above.
    val stillCurrent = contextGeneration == viewModel.lastUpdateTime &&
        viewModel.uiState.value.liveSessionHostId == targetDeviceId &&
        (token == null || viewModel.retryBackoff.matchesToken(token, targetDeviceId))
    if (stillCurrent && switchResult.isSuccess) {
        val switchPair = switchResult.getOrNull()
        // publicGeneration is used as the start stamp in elapsedRealtime milliseconds. For
        // example, a start of 10000 and a current time of 10850 give 850ms.
        val elapsedMs = SystemClock.elapsedRealtime() - publicGeneration
        // 仅在 DEBUG 日志级别可用时输出切换耗时
        if (runCatching { Log.isLoggable("CodowSourceSwitch", Log.DEBUG) }.getOrDefault(false)) Log.i(
            "CodowSourceSwitch",
            if (isPublic) {
                buildPublicSourceSwitchLog(publicBlockReason, elapsedMs, true)
            } else {
                formatSwitchLog(lanBlockReason, elapsedMs, true)
            }
        )
        val connectedSource = switchPair?.second
        viewModel.uiState.value = resetSourceSwitchFrameState(viewModel.uiState.value).copy(
            activeRemoteSourceId = if (switchPair != null) connectedSource?.id else previousSourceId,
            remoteSources = when {
                // The restart's list wins. Otherwise, excludeCurrent drops previousSourceId and
                // appends the new source, so [A, B] with previous A and new C becomes [B, C].
                switchPair?.first != null -> CaptureSourceUtils.sourceList(switchPair.first!!)
                excludeCurrent -> viewModel.uiState.value.remoteSources.filter { it.id != previousSourceId } + source
                else -> viewModel.uiState.value.remoteSources
            },
            remoteSourceMode = source.sourceKind,
            remoteTrafficRouteStatus = if (isPublic && (switchPair == null || connectedSource != null)) viewModel.resolveDeviceId(true) else viewModel.uiState.value.remoteTrafficRouteStatus,
            showPcForegroundHintDialog = connectedSource == null && switchPair != null,
            showPcBackgroundHintDialog = if (switchPair != null && connectedSource == null) false else viewModel.uiState.value.connectionTargetId == targetDeviceId,
            liveSessionExpiresAt = connectionManager.mediaState.value.grantExpiresAt ?: viewModel.uiState.value.liveSessionExpiresAt,
            diagnostic = if (isPublic) {
                when {
                    switchPair == null -> "公网来源已切换 · stable-reuse PC/DC/Grant · ${elapsedMs}ms"
                    connectedSource == null -> "公网媒体已恢复 · restartPublicMedia/${publicBlockReason?.code} · ${elapsedMs}ms；原来源已关闭，请选择新的来源"
                    else -> "公网媒体已重建 · restartPublicMedia/${publicBlockReason?.code} · ${elapsedMs}ms"
                }
            } else if (lanBlockReason == null) {
                "局域网来源已切换 · stable-lan-reuse PC/DC/Session · ${elapsedMs}ms"
            } else {
                "局域网画面已连接 · rebuild-fallback/${lanBlockReason.code} · ${elapsedMs}ms"
            }
        )
        // The quick-connect timeline is reset only after a public, reported switch during quick
        // connect. The start stamp is read under the timeline's lock, and any error is swallowed.
        if (isPublic && reportReached && viewModel.uiState.value.isQuickConnecting) {
            val currentElapsedRealtimeMs = SystemClock.elapsedRealtime()
            runCatching {
                val timeline = connectionManager.routeTimeline
                synchronized(timeline) {
                    val stamp = timeline.progress?.startedAtMs
                    if (stamp != null) {
                        QuickConnectMetrics.resetRouteTimeline(connectionManager, previousCapture, stamp, currentElapsedRealtimeMs)
                    }
                }
            }
        }
        // && binds tighter than ||, so UI_COMMITTED is reported only for reuse paths (no block
        // reason) that carry a switchRequest. Restart and rebuild paths never report it.
        if (switchRequest != null && (isPublic && publicBlockReason == null || !isPublic && lanBlockReason == null)) {
            runCatching { SourceSwitchTracker.reportStage(connectionManager.switchTracker, SwitchStep.UI_COMMITTED, SystemClock.elapsedRealtime()) }
        }
        // The wake state is cleared only after a committed success.
        viewModel.clearWakeState()
    }
    if (switchFailure != null && stillCurrent) {
        val elapsedMs = SystemClock.elapsedRealtime() - publicGeneration
        if (switchRequest != null) {
            // A frame event is dispatched only when a switch request exists. It is CANCELLED for
            // cancellation and UNKNOWN for every other failure.
            RemoteSession.dispatchFrameEvent(
                connectionManager,
                if (switchFailure is CancellationException) FrameEvent.CANCELLED else FrameEvent.UNKNOWN
            )
        }
        // The connected flag decides which source id survives and which failure text is shown.
        val sessionActive = connectionManager.mediaState.value.connected
        Log.w("ArcController", if (isPublic) buildPublicSourceSwitchLog(publicBlockReason, elapsedMs, false) else formatSwitchLog(lanBlockReason, elapsedMs, false), switchFailure)
        // While the session is connected, excludeCurrent takes the source id the media state now
        // reports, and otherwise the id remembered earlier is kept. A disconnected session clears
        // the id.
        if (sessionActive) {
            if (excludeCurrent) {
                preservePreviousSourceId = connectionManager.mediaState.value.source?.id
            }
        } else {
            preservePreviousSourceId = null
        }
        val failureStatusPrefix = when {
            !sessionActive -> "旧会话已关闭"
            else -> "画面切换失败"
        }
        // Every failure sets hadConnectedSession. The diagnostic is chosen by transport, by
        // whether the old session survived, and by the reuse or rebuild path.
        viewModel.uiState.value = viewModel.uiState.value.copy(
            hadConnectedSession = true,
            activeRemoteSourceId = preservePreviousSourceId,
            errorTitle = failureStatusPrefix,
            diagnostic = if (isPublic) {
                if (!sessionActive) {
                    "公网来源切换状态无法确认 · 旧会话已关闭 · ${elapsedMs}ms，${ErrorFactory.formatError("请重新连接", switchFailure)}"
                } else {
                    "公网来源切换失败 · ${if (publicBlockReason == null) "stable-reuse" else "restartPublicMedia/${publicBlockReason.code}"} ${ErrorFactory.formatError("· ${elapsedMs}ms，原画面已保留", switchFailure)}"
                }
            } else if (!sessionActive) {
                "局域网来源切换状态无法确认 · 旧会话已关闭 · ${elapsedMs}ms，${ErrorFactory.formatError("请重新连接", switchFailure)}"
            } else if (lanBlockReason == null) {
                "局域网来源切换失败 · stable-lan-reuse · ${elapsedMs}ms，${ErrorFactory.formatError("原画面与输入绑定已保留", switchFailure)}"
            } else {
                "局域网画面重建失败 · rebuild-fallback/${lanBlockReason.code} · ${ErrorFactory.formatError("${elapsedMs}ms", switchFailure)}"
            }
        )
    }
}

/** The state after a finished switch: no switch target is pending and no switch failure is shown. */
private fun resetSourceSwitchFrameState(state: ControllerUiState): ControllerUiState = state.copy(
    remoteSourceSwitchTargetId = null,
    remoteSourceSwitchTargetName = null,
    remoteSourceSwitchFailed = false,
)

/** The log line of a public switch: its path (reuse or restart with the reason's code), time and outcome (format a guess). */
private fun buildPublicSourceSwitchLog(reason: SwitchBlockReason?, elapsedMs: Long, success: Boolean): String =
    "public source switch ${if (success) "ok" else "failed"} path=${reason?.let { "restartPublicMedia/${it.code}" } ?: "stable-reuse"} elapsed=${elapsedMs}ms"

/** The log line of a LAN switch: its path (reuse or rebuild with the reason's code), time and outcome (format a guess). */
private fun formatSwitchLog(reason: RouteSwitchInfo?, elapsedMs: Long, success: Boolean): String =
    "lan source switch ${if (success) "ok" else "failed"} path=${reason?.let { "rebuild-fallback/${it.code}" } ?: "stable-lan-reuse"} elapsed=${elapsedMs}ms"
