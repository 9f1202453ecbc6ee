package remote.session

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteLanSourceSwitchPrepareResponse
import kotlinx.coroutines.flow.update
import lan.ControllerLanSession

/*
 * The LAN side of a source switch after the host prepared it: finalize ("commit" or "abort") with
 * the host's frame binding and target MID, and recovery when the host state is uncertain.
 */

internal suspend fun RemoteSession.commitLanSwitch(
    grant: ControllerLanSession,
    epoch: Int,
    mid: String?,
    requestId: String,
    sourceId: String,
    action: String,
    frameBinding: String,
    mediaMid: String,
) {
    // A switch of a replaced connection or grant is never finalized on the new one.
    require(epoch == generation.get() && requireLanSession() === grant) { "局域网媒体授权或连接代次已经变化" }
    config.finalizeSourceSwitch(grant, requestId, mid, sourceId, action, frameBinding, mediaMid)
}

/** True only when the host confirmed the abort; any failure leaves the rollback unsafe. */
internal suspend fun RemoteSession.abortLanSourceSwitch(
    grant: ControllerLanSession,
    epoch: Int,
    mid: String?,
    requestId: String,
    source: RemoteCaptureSource,
    prepared: RemoteLanSourceSwitchPrepareResponse,
): Boolean = runCatching {
    commitLanSwitch(grant, epoch, mid, requestId, source.id, "abort", prepared.frameBinding, prepared.mediaMid)
}.isSuccess

/**
 * The host may hold a half-switched media session: it is released, and the media state is marked
 * recovering with the reason, so the controller reconnects the LAN session.
 */
internal suspend fun RemoteSession.recoverLanMedia(epoch: Int, grant: ControllerLanSession, mid: String?) {
    if (epoch != generation.get()) return
    runCatching { config.releaseSession(grant, mid) }
    mediaState.update {
        it.copy(transportRecovering = true, status = "RECOVERING", error = "局域网来源切换状态无法确认")
    }
}
