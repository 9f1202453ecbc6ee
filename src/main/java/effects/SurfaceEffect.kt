package effects

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import app.remote.ui.ControllerActivityPanelSurface

/**
 * The side effect RemoteBoxContent runs after each composition: it hands the box's size to the video [surface].
 * [kind] names the effect at the call site (15, the only one in the tree).
 */
class SurfaceEffect(
    private val surface: ControllerActivityPanelSurface,
    val kind: Int,
    private val scope: BoxWithConstraintsScope,
) : () -> Unit {
    override fun invoke() {
        surface.onBoxSize(scope.constraints.maxWidth, scope.constraints.maxHeight)
    }
}
