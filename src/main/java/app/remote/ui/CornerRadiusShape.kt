/*
 * Compose Shape whose outline is always the fixed rectangle given at construction, with the same
 * radius on all four corners.
 */
package app.remote.ui

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection

class CornerRadiusShape(
    private val corners: Rect,
    private val radius: Float,
) : Shape {
    /**
     * The size, layout direction and density are ignored, so the outline never follows the
     * composable's measured bounds and corners must already be in outline pixel coordinates.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
        // A single-value CornerRadius uses radius for both x and y, giving circular corners.
        val radiusCorner = CornerRadius(radius)
        return Outline.Rounded(
            RoundRect(
                left = corners.left,
                top = corners.top,
                right = corners.right,
                bottom = corners.bottom,
                topLeftCornerRadius = radiusCorner,
                topRightCornerRadius = radiusCorner,
                bottomRightCornerRadius = radiusCorner,
                bottomLeftCornerRadius = radiusCorner
            )
        )
    }
}
