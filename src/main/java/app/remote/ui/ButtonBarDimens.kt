package app.remote.ui

/**
 * The touchpad's mouse-button bar, in dp: each button sits in a [slotWidth] slot (the pad's left and right buttons
 * are 48 dp wide) and is [buttonWidth] wide, so half the gap lies on each side of a divider. The button width is a
 * guess from ModifierAction's example (a difference of 4).
 */
object ButtonBarDimens {
    const val slotWidth: Float = 48f
    const val buttonWidth: Float = 44f
}
