/*
 * Builds a content-draw lambda for a focus highlight outline. The two State arguments are read
 * inside the lambda each time it draws, not when it is built. So new animation progress or offset
 * values are used without building the lambda again.
 */
package app.remote.ui

import androidx.compose.runtime.State
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp

/**
 * Draws the content, then an outline that grows from [sourceBounds] to the full
 * size and fades out as the animation approaches 1.
 */
internal fun focusHighlightDrawer(
    animation: State<Float>,
    color: Color,
    sourceBounds: Rect?,
    radius: Dp,
    offset: State<Offset>,
): ContentDrawScope.() -> Unit = {
    drawContent()
    val progress = animation.value
    if (!(progress >= 1.0f)) {
        // With a fully transparent color the outline would be invisible, so drawing is skipped.
        if (color.alpha != 0.0f) {
            // Without source bounds there is no rect to grow from, so only the content is drawn.
            if (sourceBounds != null) {
                // Moves the source bounds into this node's local space. For example, a left edge
                // of 100 with offset x 40 becomes 60.
                val localRect = sourceBounds.translate(-offset.value.x, -offset.value.y)
                // The clamp stops progress below 0 from pushing the outline outside the source
                // rect.
                val fraction = progress.coerceIn(0.0f, 1.0f)
                // Each edge moves linearly toward the full size. At fraction 0.5, a local left of
                // 60 becomes 30.
                val left = lerp(localRect.left, 0.0f, fraction)
                val top = lerp(localRect.top, 0.0f, fraction)
                val right = lerp(localRect.right, size.width, fraction)
                val bottom = lerp(localRect.bottom, size.height, fraction)
                val stroke = 1.dp.toPx()
                // The alpha fades linearly. At fraction 0.25 with a color alpha of 0.8, the stroke
                // alpha is 0.6.
                val strokeColor = color.copy(alpha = (1.0f - fraction) * color.alpha)
                // A Stroke is centered on its path, so the rect is inset by half the stroke on
                // every side.
                val halfStroke = stroke / 2
                val corner = lerp(radius.toPx(), 0.0f, fraction)
                // Subtracting one full stroke from each dimension keeps the outline inside the
                // interpolated bounds.
                drawRoundRect(
                    color = strokeColor,
                    topLeft = Offset(left + halfStroke, halfStroke + top),
                    size = Size(right - left - stroke, bottom - top - stroke),
                    cornerRadius = CornerRadius(corner, corner),
                    style = Stroke(width = stroke),
                )
            }
        }
    }
}
