package remote.session

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.webrtc.DataChannel

/*
 * LAN fallbacks of the control-channel inputs: sendCommand runs them when no control channel is
 * open and the session is not public. Each posts one input to the LAN host for the selected source.
 */

internal suspend fun RemoteSession.localText(text: String) {
    config.postCommand(
        session = requireLanSession(),
        kind = "/v1/remote/input/text",
        captureSourceId = currentCaptureSource().id,
        payload = buildJsonObject { put("text", text) },
    )
}

internal fun RemoteSession.physicalKeyBlock(code: String, action: String, repeat: Boolean): suspend () -> Unit = {
    config.postCommand(
        session = requireLanSession(),
        kind = "/v1/remote/input/key",
        captureSourceId = currentCaptureSource().id,
        payload = buildJsonObject {
            put("code", code)
            put("action", action)
            put("repeat", repeat)
        },
    )
}

internal fun RemoteSession.pointerButtonBlock(button: String, action: String, x: Double, y: Double): suspend () -> Unit = {
    config.postCommand(
        session = requireLanSession(),
        kind = "/v1/remote/input/pointer-button",
        captureSourceId = currentCaptureSource().id,
        payload = buildJsonObject {
            for ((key, value) in HostRepository.pointerFields(x, y)) {
                put(key, value)
            }
            put("button", button)
            put("action", action)
        },
    )
}

/** Public requests need the open control channel of a session whose grant is still valid. */
internal fun RemoteSession.requireChannel() {
    require(mediaState.value.transport == "public") { "当前不是公网会话" }
    require(controlChannel?.state() == DataChannel.State.OPEN) { "公网控制通道尚未连接" }
}
