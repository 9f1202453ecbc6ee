/*
 * Places a popup at a fixed spot in the window, chosen by the alignment, and never uses the anchor
 * bounds.
 */
package app.remote.ui

import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.window.PopupPositionProvider

class AnchorPositionProvider(val alignment: AnchorAlignment) :
    PopupPositionProvider {
    override fun calculatePosition(
        anchorBounds: IntRect,
        windowSize: IntSize,
        layoutDirection: LayoutDirection,
        popupContentSize: IntSize,
    ): IntOffset {
        return when (alignment) {
            // Centered horizontally and flush with the bottom edge: a 1080x1920 window with a
            // 400x300 popup gives x = 340 and y = 1620.
            AnchorAlignment.TopStart ->
                IntOffset(
                    x = (windowSize.width - popupContentSize.width) / 2,
                    y = windowSize.height - popupContentSize.height,
                )
            // Centered vertically, against the right edge in left-to-right layouts and at x = 0 in
            // right-to-left ones.
            AnchorAlignment.CenterStart ->
                IntOffset(
                    x = if (layoutDirection == LayoutDirection.Ltr) windowSize.width - popupContentSize.width else 0,
                    y = (windowSize.height - popupContentSize.height) / 2,
                )
        }
    }
}
