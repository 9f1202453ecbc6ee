package app.remote.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import com.obdavan.remote.controller.ControllerViewModel
import org.webrtc.SurfaceViewRenderer

/**
 * The release of UiCallbackDispatcher's effects. kind decides how owner and value are cast; a mismatch throws
 * ClassCastException in dispose.
 */
class DisposeCallback(
    private val owner: Any?,
    private val kind: Int,
    private val value: Any?,
) : DisposableEffectResult {

    override fun dispose() {
        when (kind) {
            // The editor's text sync is released; a newer editor's sync stays.
            0 -> (owner as ControllerViewModel).releaseCapture(value as SyncEngine)
            // The renderer is cleared only while it is still this view, so a newer renderer stays.
            2 -> {
                val holder = owner as RendererHolder
                if (holder.renderer === value as SurfaceViewRenderer) holder.renderer = null
            }
            // Guess: the attachment of the leaving screen is dropped (value, its scene state, is not read).
            4 -> (owner as ImageAttachmentHolder).reset()
            // The lifecycle observer (WebView pause/resume, preview session) is removed.
            else -> (owner as Lifecycle).removeObserver(value as LifecycleObserver)
        }
    }
}
