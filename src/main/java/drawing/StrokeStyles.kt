package drawing

import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

/** The line styles the drawn icons share (IconDrawer). */
object StrokeStyles {
    /** A line [width] pixels wide with round caps and joins. */
    fun rounded(width: Float): Stroke = Stroke(width = width, cap = StrokeCap.Round, join = StrokeJoin.Round)
}
