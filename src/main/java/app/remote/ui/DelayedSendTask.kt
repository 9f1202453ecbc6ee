package app.remote.ui

import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.delay

/**
 * Variants 0 and 1 wait 8 s and any other variant waits 3 s, and every branch acts on hint.id.
 */
internal class DelayedSendTask(
  private val variant: Int,
  private val viewModel: ControllerViewModel,
  private val hint: RemoteLagHint,
) {
  suspend fun run() {
    when (variant) {
      0 -> {
        // This suspends without blocking, so cancelling the calling coroutine during the wait
        // skips the action.
        delay(8000L)
        viewModel.onRecordRemoved(hint.id)
      }
      1 -> {
        delay(8000L)
        viewModel.clearPendingDialog(hint.id)
      }
      else -> {
        delay(3000L)
        viewModel.clearRecordById(hint.id)
      }
    }
  }
}
