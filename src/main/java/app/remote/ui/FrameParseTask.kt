package app.remote.ui

import app.remote.session.FrameProtocol
import app.remote.session.FrameRegion
import app.remote.session.FrameResult
import app.remote.session.RemoteConnection
import app.remote.session.RemoteFrameController
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class FrameParseTask(
    private val controller: RemoteFrameController,
    private val connection: RemoteConnection,
    private val sourceId: String,
    private val epoch: Long,
    private val message: JsonObject,
    private val applicationId: String,
) {
  /**
   * This returns only on a fully valid message and throws IllegalStateException on any mismatch,
   * including a stale connection, source or epoch.
   */
  suspend fun run(): FrameResult {
    val state = controller.state
    if (controller.isCurrent(connection) && state.value.sourceId == sourceId && state.value.sourceEpoch == epoch) {
      FrameProtocol.checkSource(message, sourceId, epoch)
      // Key sets must match exactly, so an extra or missing key is rejected.
      if (message.keys == setOf("sourceId", "sourceEpoch", "applicationId", "frame") &&
          FrameProtocol.applicationIdPattern.matches(applicationId)) {
        val appIdElement = message["applicationId"]
        if (appIdElement != null && appIdElement.jsonPrimitive.isString &&
            message["applicationId"]?.jsonPrimitive?.content == applicationId) {
          val frame = message.getValue("frame").jsonObject
          val status = frame.getValue("status").jsonPrimitive
          if (!status.isString) {
            throw IllegalStateException("Check failed.")
          }
          val result = if (status.content != "ready") {
            // A status other than "ready" must be one of the four listed values, and it carries no
            // region.
            if (frame.keys != setOf("status") ||
                status.content !in setOf("unavailable", "outside-screen", "activation-failed", "blocked")) {
              throw IllegalStateException("Check failed.")
            }
            FrameResult(status.content, null)
          } else {
            if (frame.keys != setOf("status", "region")) {
              throw IllegalStateException("Check failed.")
            }
            val region = frame.getValue("region").jsonObject
            if (region.keys != setOf("x", "y", "width", "height", "screenWidth", "screenHeight")) {
              throw IllegalStateException("Check failed.")
            }
            val x = FrameProtocol.readInt(region, "x")
            val y = FrameProtocol.readInt(region, "y")
            val width = FrameProtocol.readInt(region, "width")
            val height = FrameProtocol.readInt(region, "height")
            val screenWidth = FrameProtocol.readInt(region, "screenWidth")
            val screenHeight = FrameProtocol.readInt(region, "screenHeight")
            val frameRegion = FrameRegion(x, y, width, height, screenWidth, screenHeight)
            // The sums are taken as Long so they cannot wrap. With screenWidth 1080, x 1000 plus
            // width 80 passes, while width 81 fails.
            if (screenWidth !in 1..32768 || screenHeight !in 1..32768 || width <= 0 || height <= 0 ||
                x < 0 || y < 0 || x.toLong() + width > screenWidth || y.toLong() + height > screenHeight) {
              throw IllegalStateException("Check failed.")
            }
            FrameResult("ready", frameRegion)
          }
          return result
        }
      }
    }
    throw IllegalStateException("Check failed.")
  }
}
