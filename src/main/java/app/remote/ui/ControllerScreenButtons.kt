@file:JvmName("ControllerScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.ui.ThemeColors

// The glyph button and its drawing, moved here from ActionButton.kt (the rest of which is not built yet): the
// button's restart lambda (ComposeWrapperLambda) names ControllerScreenKt.ActionButton.

@Composable
fun ActionButton(
    label: String,
    icon: String?,
    isSelected: Boolean,
    enabled: Boolean,
    minSize: Int,
    onClick: () -> Unit,
) {
    // The same source goes to clickable below. Without it, pressed would never become true and the
    // pressed background would not show.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    Box(
        Modifier
            .size(maxOf(48, minSize).dp)
            .clip(RoundedCornerShape(16.dp))
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(),
                enabled = enabled,
                role = Role.Button,
                onClick = onClick,
            )
            .semantics {
                // The button shows only a glyph, so the label is what accessibility services read.
                contentDescription = label
                selected = isSelected
            },
        contentAlignment = Alignment.Center,
    ) {
        val innerCorner = 15.dp
        // Inset 2dp inside the 16dp clip, so the fill and border sit within the area the ripple
        // covers.
        Box(
            Modifier
                .matchParentSize()
                .padding(2.dp)
                .background(
                    if (pressed) ThemeColors.Pressed else ThemeColors.Surface.copy(alpha = 0.96f),
                    RoundedCornerShape(innerCorner),
                )
                .border(
                    1.dp,
                    if (isSelected) ThemeColors.SelectedBorder else ThemeColors.Border,
                    RoundedCornerShape(innerCorner),
                ),
            contentAlignment = Alignment.Center,
        ) {
            GlyphIcon(
                icon,
                (if (isSelected) ThemeColors.Accent else ThemeColors.TextPrimary).copy(alpha = if (enabled) 1f else 0.45f),
                Modifier.size(22.dp),
            )
        }
    }
}

@Composable
fun GlyphIcon(name: String?, tint: Color, modifier: Modifier) {
    Canvas(modifier) {
        drawGlyph(name, tint)
    }
}

fun DrawScope.iconRoundRect(color: Color, scale: Float, x: Float, y: Float, width: Float, height: Float) {
    // Icon geometry is given in unscaled units and multiplied by scale. At scale 1.5, the corner
    // is 3px and the stroke 2.4px.
    val corner = 2 * scale
    drawRoundRect(
        color,
        topLeft = iconPoint(scale, x, y),
        size = Size(width * scale, height * scale),
        cornerRadius = CornerRadius(corner, corner),
        style = Stroke(width = scale * 1.6f),
    )
}

fun DrawScope.iconLine(color: Color, scale: Float, x1: Float, y1: Float, x2: Float, y2: Float) {
    // Round caps extend each end by half the stroke, which is 0.85 × scale.
    drawLine(
        color,
        iconPoint(scale, x1, y1),
        iconPoint(scale, x2, y2),
        strokeWidth = scale * 1.7f,
        cap = StrokeCap.Round,
    )
}

/** A point of the 16-unit icon grid, scaled by [scale] and centred in the canvas. */
fun DrawScope.iconPoint(scale: Float, x: Float, y: Float): Offset =
    Offset(center.x + (x - 8f) * scale, center.y + (y - 8f) * scale)

/**
 * Draws the glyph [name] on a 16-unit grid that fills the canvas: "close" is a cross, "chevron" points right; any other
 * name (none is drawn with no name) is a rounded square, a placeholder that shows.
 */
fun DrawScope.drawGlyph(name: String?, tint: Color) {
    val scale = size.minDimension / 16f
    when (name) {
        null -> {}
        "close" -> {
            iconLine(tint, scale, 3f, 3f, 13f, 13f)
            iconLine(tint, scale, 13f, 3f, 3f, 13f)
        }
        "chevron" -> {
            iconLine(tint, scale, 6f, 3f, 11f, 8f)
            iconLine(tint, scale, 11f, 8f, 6f, 13f)
        }
        else -> iconRoundRect(tint, scale, 3f, 3f, 10f, 10f)
    }
}
