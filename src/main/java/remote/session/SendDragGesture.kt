/*
 * Posts a drag from one normalized point to another for the LAN session's current capture source,
 * on the "/v1/remote/input/drag" command kind.
 */
package remote.session

import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal suspend fun RemoteSession.sendDragGesture(
    startX: Double,
    startY: Double,
    endX: Double,
    endY: Double,
) {
    config.postCommand(
        session = requireLanSession(),
        kind = "/v1/remote/input/drag",
        captureSourceId = currentCaptureSource().id,
        payload = buildJsonObject {
            // Each coordinate is clamped to 0..1, so 1.3 becomes 1.0 and -0.2 becomes 0.0.
            put("startNormalizedX", startX.coerceIn(0.0, 1.0))
            put("startNormalizedY", startY.coerceIn(0.0, 1.0))
            put("endNormalizedX", endX.coerceIn(0.0, 1.0))
            put("endNormalizedY", endY.coerceIn(0.0, 1.0))
        },
    )
}
