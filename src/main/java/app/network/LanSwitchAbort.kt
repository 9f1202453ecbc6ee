package app.network

// Switch-abort step of LanChannelRequestCoroutine, moved unchanged from LanChannelRecovery.kt.

import com.obdavan.remote.controller.remote.RemoteCaptureSource
import com.obdavan.remote.controller.remote.RemoteLanSourceSwitchPrepareResponse
import lan.ControllerLanSession
import remote.session.RemoteSession

    suspend fun LanChannelRequestCoroutine.abortSwitch(
        keystore: RemoteSession,
        lanSession: ControllerLanSession,
        timeoutMs: Int,
        baseUrl: String,
        token: String,
        source: RemoteCaptureSource,
        secTriple: RemoteLanSourceSwitchPrepareResponse,
    ): Boolean {
        // Any failure of the abort call, including a thrown exception, is reported only as false.
        val result = runCatching {
            keystore.finalizeLanSourceSwitch(
                lanSession,
                timeoutMs,
                baseUrl,
                token,
                source.wireValue,
                "abort",
                secTriple.switchId,
                secTriple.switchToken,
            )
        }
        return result.isSuccess
    }
