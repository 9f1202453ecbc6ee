package app.network

// Switch-abort step of LanChannelRequestCoroutine, moved unchanged from LanChannelRecovery.kt.

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteLanSourceSwitchPrepareResponse
import kotlinx.coroutines.TimeoutCancellationException
import lan.ControllerLanSession
import remote.session.RemoteSession
import kotlin.coroutines.cancellation.CancellationException

    suspend fun LanChannelRequestCoroutine.abortSwitch(
        remoteSession: RemoteSession,
        lanSession: ControllerLanSession,
        timeoutMs: Int,
        baseUrl: String,
        token: String,
        source: RemoteCaptureSource,
        prepared: RemoteLanSourceSwitchPrepareResponse,
    ): Boolean {
        // Any failure of the abort call, including a thrown exception other than cancellation, is reported only as false.
        val result = runCatching {
            remoteSession.finalizeLanSourceSwitch(
                lanSession,
                timeoutMs,
                baseUrl,
                token,
                source.wireValue,
                "abort",
                prepared.switchId,
                prepared.switchToken,
            )
        }
        result.exceptionOrNull()?.let { if (it is CancellationException && it !is TimeoutCancellationException) throw it }
        return result.isSuccess
    }
