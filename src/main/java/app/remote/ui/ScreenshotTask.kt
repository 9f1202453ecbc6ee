package app.remote.ui

import android.graphics.Bitmap
import com.obdavan.remote.controller.ControllerViewModel
import java.io.ByteArrayOutputStream

class ScreenshotTask(
    private val viewModel: ControllerViewModel,
    private val bitmap: Bitmap,
    private val epoch: Long,
    private val sourceId: String,
    private val requestId: String,
) {
  suspend fun run() {
    // A false result from compress or any thrown exception yields null, and then nothing is sent.
    val bytes = runCatching {
      ByteArrayOutputStream().use { stream ->
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, 72, stream))
        stream.toByteArray()
      }
    }.getOrNull()

    if (bytes != null) {
      // The check and the send happen under one lock, so the frame goes out only if generation and
      // session still match epoch and sourceId.
      synchronized(viewModel.lock) {
        if (epoch == viewModel.generation && viewModel.currentSessionId() == sourceId) {
          viewModel.frameSender.send(sourceId, bytes, requestId)
        }
      }
    }
  }
}
