package app.remote.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.SessionPlanLimits
import app.session.QualityPolicies
import app.ui.ThemeColors

@Composable
fun FrameRateSection(
    fps: Int,
    enabled: Boolean,
    loading: Boolean,
    warning: LabelProvider?,
    onFpsChange: (Int) -> Unit,
    limits: SessionPlanLimits?,
    includeLocked: Boolean,
    note: LabelProvider?,
) {
    val context = LocalContext.current
    // The selected rate never exceeds the plan's ceiling.
    val effectiveFps = if (limits != null) minOf(fps, limits.maxFps) else fps
    // The options are capped by the plan's ceiling, if any, and only the fps numbers are kept for
    // labels and segment count.
    val fpsValues = QualityPolicies.fpsOptions(null, limits?.maxFps, null, null, null, true).map { it.fps }
    Column(Modifier.fillMaxWidth().padding(horizontal = ContentPadding)) {
        val labels = fpsValues.map { resolveText(ResourceString(2131689904, listOf(it)), context) }
        // The segment count matches the number of labels, so each label lines up with one slider
        // stop.
        SegmentedLabels(labels, fpsValues.size) {
            FpsSlider(limits, effectiveFps, enabled, context, includeLocked, onFpsChange)
        }
        // The plan hint only shows when every current option is included but some extra is not.
        val limitHint = planLimitHint(limits, includeLocked)?.takeIf {
            planOptions(limits, false, false).all { option -> option.included } &&
                planExtras(limits).any { option -> !option.included }
        }
        if (limitHint != null) {
            Text(
                localizedText(limitHint),
                Modifier.padding(bottom = 6.dp),
                color = ThemeColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        if (note != null) {
            Text(
                note.resolve(),
                Modifier.padding(bottom = 6.dp),
                color = ThemeColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        if (loading) {
            Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = ThemeColors.Accent,
                    strokeWidth = 1.5.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    localizedText(ResourceString(2131689876)),
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = ThemeColors.TextSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        if (warning != null) {
            Text(
                warning.resolve(),
                Modifier.padding(bottom = 6.dp).semantics { liveRegion = LiveRegionMode.Polite },
                color = ThemeColors.Warning,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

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
fun SettingsRow(
    title: String,
    value: String? = null,
    checked: Boolean? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = RowInset)
            .heightIn(min = 48.dp)
            .clip(RowShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = ContentPadding - RowInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = ThemeColors.TextPrimary,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.width(8.dp))
        if (value != null) {
            Text(value, color = ThemeColors.TextSecondary, fontSize = 12.sp)
        }
        // No checked state means the row navigates further.
        if (checked == null) {
            GlyphIcon("chevron", ThemeColors.TextSecondary, Modifier.size(14.dp))
        } else if (checked) {
            Text("\u2713", color = ThemeColors.Accent)
        }
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    title: String,
    closeLabel: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetMaxWidth = 480.dp,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.26f),
        dragHandle = null,
    ) {
        SheetLayout(context, configuration, content, title, onDismiss, closeLabel)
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
