package app.controller.actions

import android.graphics.Bitmap
import app.remote.ui.RemoteLastFramePlaceholder
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.flow.update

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
    }
}
