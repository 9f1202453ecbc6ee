/*
 * Sends a wheel scroll at a position to the host's wheel input endpoint over the LAN session.
 */
package remote.session

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class RemoteWheelInput(
    private val controller: RemoteSession,
    private val x: Double,
    private val y: Double,
    private val deltaY: Int,
) {
    suspend operator fun invoke() {
        val host = controller.config
        val lease = controller.requireLanSession()
        val sourceId = controller.currentCaptureSource().id
        val payload = buildJsonObject {
            for ((key, value) in HostRepository.pointerFields(x, y)) {
                put(key, value)
            }
            // The delta is clamped to the range -1200 to 1200, so 5000 is sent as 1200 and -3000
            // as -1200.
            put("delta", deltaY.coerceIn(-1200, 1200))
        }
        host.postCommand(lease, "/v1/remote/input/wheel", sourceId, payload)
    }
}
