package app.remote.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.runtime.State
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Records the element's measured size and feeds it, together with [shape], [density],
 * [alpha] and [tint], into a graphics layer block and a draw block.
 */
fun Modifier.animatedBorder(
    shape: State<Float>,
    density: Rect,
    alpha: Float,
    tint: Long
): Modifier = composed {
    // The measure callback and both blocks share this state, so a size change reaches them without
    // recreating the blocks.
    val measuredSize = remember { mutableStateOf(Offset.Zero) }
    val onMeasured = remember { SingleCaptureLambda(14, measuredSize) }
    val measured = onSizeChanged(onMeasured)
    val layerBlock = remember(shape, density, alpha) {
        BorderLayerBlock(shape, density, alpha, measuredSize)
    }
    val layered = measured.graphicsLayer(layerBlock)
    // Tint is a key only here, so a tint change rebuilds the draw block but keeps the layer block.
    val drawBlock = remember(shape, tint, density, alpha) {
        BorderDrawBlock(shape, tint, density, alpha, measuredSize)
    }
    layered.drawBehind(drawBlock)
}
