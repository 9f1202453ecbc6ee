package app.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.graphics.drawscope.withTransform
import app.ui.style.RobotStyle

/** The drawn robot figure's content; ServiceFactory's kind 12 reads [robotStyle] to initialise it. */
object RobotContent {
    @JvmField
    val robotStyle = RobotStyle()

    /**
     * Draws one feature of the figure (UiCallbackDispatcher kind 23: the upper and lower feature) at [left], [top],
     * its path (in units of [unit] px) scaled to [width] px. [reveal] (0 to 1) shows that share of its [heightUnits]
     * tall box, from the top; nothing is drawn at 0 or below.
     * Guess: heightUnits (2.533, 5.052 at the callers) is the feature's height in units, and the colour is white.
     */
    fun drawFeature(
        scope: DrawScope,
        path: Path,
        heightUnits: Double,
        reveal: Double,
        left: Float,
        top: Float,
        width: Float,
        unit: Float,
    ) {
        if (reveal <= 0.0) return
        val bounds = path.getBounds()
        val scale = if (bounds.width > 0f) width / bounds.width else 1f
        val shown = (heightUnits * unit * reveal.coerceAtMost(1.0)).toFloat()
        scope.clipRect(left, top, left + width, top + shown) {
            withTransform({
                translate(left - bounds.left * scale, top - bounds.top * scale)
                scale(scale, scale, Offset.Zero)
            }) {
                drawPath(path, Color.White)
            }
        }
    }
}
