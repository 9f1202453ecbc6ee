package app.remote.ui

import android.graphics.Rect
import android.view.View

/**
 * AndroidView update of the video view placed over the fitted video rect: the view takes [enabled] and the [surface]
 * learns the rect the video is drawn in ([videoBounds], box pixels). [kind] 1 is the only one in the tree.
 */
class SurfaceViewUpdate(
    val kind: Int,
    private val videoBounds: Rect,
    private val surface: ControllerActivityPanelSurface,
    private val enabled: Boolean,
) : (View) -> Unit {
    override fun invoke(view: View) {
        view.isEnabled = enabled
        surface.onVideoBounds(videoBounds)
    }
}
