package app.remote.ui

import android.content.Context
import androidx.compose.runtime.DisposableEffectScope

/**
 * Mode 0 builds the dispose action for the render view, any other mode hands
 * the render view out as the factory result.
 */
class ScreenEffectHandler(
    val view: FrameRenderView,
    val mode: Int,
) : (Any?) -> Any {
    override fun invoke(arg: Any?): Any {
        return when (mode) {
            0 -> {
                arg as DisposableEffectScope
                DisposableAction(2, view)
            }
            else -> {
                // The context is only checked by the cast, and the same view instance is returned
                // on every call.
                arg as Context
                view
            }
        }
    }
}
