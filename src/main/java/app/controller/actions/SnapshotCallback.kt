package app.controller.actions

import android.graphics.Bitmap
import app.remote.ui.RemoteLastFramePlaceholder
import com.obdavan.remote.controller.ControllerViewModel
import androidx.lifecycle.viewModelScope
import app.remote.ui.ScreenshotTask
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Receives the last-frame snapshot that ControllerAction kind 2 copies from the renderer for host [hostId], and keeps
 * it as the controller's last-frame placeholder (shown while that host reconnects). Guess: a null bitmap (no copy
 * could be made) leaves the placeholder as it is; [kind] 0 is the only kind its caller builds.
 */
class SnapshotCallback(
    val viewModel: ControllerViewModel,
    val hostId: String,
    val kind: Int,
) : (Bitmap?) -> Unit {
    override fun invoke(bitmap: Bitmap?) {
        if (bitmap == null) return
        val accountId = viewModel.uiState.value.accountProvider.account?.accountId.orEmpty()
        viewModel.uiState.update { it.copy(lastFramePlaceholder = RemoteLastFramePlaceholder(accountId, hostId, bitmap)) }
        // The frame is kept too, encrypted for the account and host (ScreenshotTask into the view model's frameSender),
        // while the session it was taken in is still the live one.
        val epoch = viewModel.generation
        viewModel.viewModelScope.launch(Dispatchers.Default) { ScreenshotTask(viewModel, bitmap, epoch, hostId, accountId).run() }
    }
}
