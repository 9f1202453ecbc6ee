package app.remote.ui

import android.view.View
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.MutableState
import remote.session.SurfaceTransform
import remote.session.ViewportRect
import remote.session.ViewportState

/**
 * AndroidView update of the video view drawn at [target]: applies [transform] and, when the view was laid out under
 * another transform before, reports the change through [onViewportChanged]. Guess: the callers only say the
 * callback follows a viewport change.
 */
class ViewportUpdate(
    private val onViewportChanged: () -> Unit,
    private val transform: SurfaceTransform,
    val viewport: ViewportRect,
    val target: ViewportRect,
    val scope: BoxWithConstraintsScope,
    val handle: SurfaceHandle,
    val viewportState: MutableState<ViewportState>,
) : (View) -> Unit {
    override fun invoke(view: View) {
        val previous = handle.appliedTransform
        applySurfaceTransform(view, transform)
        handle.appliedTransform = transform
        if (previous != null && previous != transform) onViewportChanged()
    }
}
