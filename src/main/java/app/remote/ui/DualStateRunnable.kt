package app.remote.ui

import androidx.compose.runtime.MutableIntState

/**
 * Posted by a FrameRenderView's frame-size callback (ScreenEffects.frameSizeCallback): records the
 * new frame width and height in the two states, then tells [callback].
 */
internal class DualStateRunnable(
    private val width: Int,
    private val height: Int,
    private val callback: (Int, Int) -> Unit,
    private val widthState: MutableIntState,
    private val heightState: MutableIntState,
) : Runnable {
    override fun run() {
        widthState.intValue = width
        heightState.intValue = height
        callback(width, height)
    }
}
