package app.remote.ui

import kotlin.math.round

/** The touchpad pad's drawing geometry (ModifierAction): the mouse-button row and pixel-aligned lines. */
object PadGeometry {
    /** The height of the pad's mouse-button row, in dp; the value is a guess (a 48 dp touch target). */
    const val buttonRowHeight: Float = 48f

    /**
     * [position] (px) moved so that a line [stroke] px wide centred on it starts on a whole pixel, which keeps
     * dividers and highlight edges crisp and meeting each other.
     */
    fun alignToStroke(stroke: Float, position: Float): Float = round(position - stroke / 2f) + stroke / 2f
}
