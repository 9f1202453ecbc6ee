/*
 * Sends a single click of a named mouse button at a position to the host's pointer input endpoint
 * over the LAN session.
 */
package remote.session

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RemotePointerClick(
    private val controller: RemoteSession,
    private val x: Double,
    private val y: Double,
    private val buttonName: String,
) {
    suspend operator fun invoke() {
        val host = controller.config
        val lease = controller.requireLanSession()
        val sourceId = controller.currentCaptureSource().id
        // The button check runs after the session and source lookups, so a missing session fails
        // before an invalid button name is reported.
        if (buttonName !in HostRepository.pointerButtons) {
            throw IllegalArgumentException("远程鼠标按钮无效")
        }
        val payload = buildJsonObject {
            for ((key, value) in HostRepository.pointerFields(x, y)) {
                put(key, value)
            }
            put("button", buttonName)
            put("clickCount", 1)
        }
        host.postCommand(lease, "/v1/remote/input/pointer", sourceId, payload)
    }
}
