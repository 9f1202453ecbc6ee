/*
 * Draws one of two panel layouts, and the mode set by the constructor decides how the untyped
 * fields are read back. Mode 0 wraps a PanelBody in a Material Surface whose shape, height and
 * width follow the PanelPlacement and the screen Configuration. Mode 1 draws an animated card. Its
 * graphics-layer transform is built from the EntranceAnimation and isActive, and its column holds
 * a title, an optional subtitle, an optional leading block and a wrapping row of buttons. Content
 * casts every field back to the type its mode expects, so a field filled for the other mode throws
 * ClassCastException.
 */
package app.remote.ui

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.animation.EntranceAnimation
import app.remote.theme.AppColors
import app.remote.theme.ButtonInset
import app.remote.theme.Dimens
import app.remote.theme.SubtitleText
import com.obdavan.remote.controller.reminder.ReminderActions
import kotlin.math.min

/**
 * The primary constructor is private, so fields are only filled through the two typed constructors
 * below, each of which fixes the mode matching the casts in Content.
 */
class ControllerLayoutContent private constructor(
    val mode: Int,
    val layout: Any?,
    val configuration: Any?,
    val title: Any?,
    val isActive: Boolean,
    val subtitle: Any?,
    val leadingContent: Function<*>?,
    val trailingContent: Function<*>?,
    val actionContent: Function<*>?
) {

    /**
     * Builds the mode 1 card. The modifier is stored in layout and the animation in configuration.
     * A null leadingContent skips the leading block. trailingContent and actionContent both feed
     * the button row.
     */
    constructor(
        modifier: Modifier,
        animation: EntranceAnimation,
        isActive: Boolean,
        title: String,
        subtitle: String?,
        leadingContent: ((Any?, Any?, Any?) -> Any?)?,
        trailingContent: (Any?, Any?, Any?) -> Any?,
        actionContent: @Composable FlowRowScope.() -> Unit
    ) : this(
        mode = 1,
        layout = modifier,
        configuration = animation,
        title = title,
        isActive = isActive,
        subtitle = subtitle,
        leadingContent = leadingContent,
        trailingContent = trailingContent,
        actionContent = actionContent
    )

    /**
     * Builds the mode 0 panel. title and subtitle carry PanelContent and PanelOptions rather than
     * text, and the three callbacks are handed to PanelBody unchanged.
     */
    constructor(
        placement: PanelPlacement,
        configuration: Configuration,
        title: PanelContent,
        subtitle: PanelOptions,
        isActive: Boolean,
        leadingContent: () -> Any?,
        trailingContent: () -> Any?,
        actionContent: () -> Any?
    ) : this(
        mode = 0,
        layout = placement,
        configuration = configuration,
        title = title,
        isActive = isActive,
        subtitle = subtitle,
        leadingContent = leadingContent,
        trailingContent = trailingContent,
        actionContent = actionContent
    )

    @OptIn(ExperimentalLayoutApi::class)
    @Suppress("UNCHECKED_CAST")
    @Composable
    fun Content() {
        // Only mode 0 takes the panel path; any other mode value falls through to the card branch.
        when (mode) {
            0 -> {
                val config = configuration as Configuration
                // Only PanelPlacement.SIDE counts as a side panel; every other placement gets the
                // bottom-panel shape and sizing.
                val isSide = (layout as PanelPlacement) == PanelPlacement.SIDE
                // A side panel is rounded on every corner, a bottom panel only on top
                val shape = if (isSide) {
                    RoundedCornerShape(20.dp)
                } else {
                    RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                }
                // Height is a share of screen height clamped to a fixed range. On a 640dp tall
                // screen a side panel gets 217.6dp, clamped down to 160dp, while a bottom panel
                // gets 128dp, which already lies within 72 to 150.
                val panelHeight = if (isSide) {
                    Dp(config.screenHeightDp * 0.34f).coerceIn(Dp(72f), Dp(160f))
                } else {
                    Dp(config.screenHeightDp * 0.2f).coerceIn(Dp(72f), Dp(150f))
                }
                val panelModifier = if (isSide) {
                    // Side width is 46% of screen width, truncated to an integer and capped at
                    // 380dp. A 600dp wide screen gives 276dp, and a 1000dp screen gives 460,
                    // capped to 380.
                    Modifier.width(min(380, (config.screenWidthDp * 0.46f).toInt()).dp)
                        .fillMaxHeight()
                        .padding(8.dp)
                } else {
                    // A bottom panel spans the available width but never grows past 560dp.
                    Modifier.widthIn(max = 560.dp).fillMaxWidth()
                }
                val border = BorderStroke(1.dp, AppColors.outline)
                // PanelBody receives the side flag and computed height, and becomes the Surface
                // content through a cast to a composable lambda.
                val body = PanelBody(
                    title as PanelContent,
                    subtitle as PanelOptions,
                    isSide,
                    panelHeight,
                    isActive,
                    leadingContent as () -> Any?,
                    trailingContent as () -> Any?,
                    actionContent as () -> Any?
                )
                Surface(panelModifier, shape, AppColors.surface, border = border, content = body as @Composable () -> Unit)
            }
            else -> {
                val modifier = layout as Modifier
                val animation = configuration as EntranceAnimation
                val titleText = title as String
                val subtitleText = subtitle as String?
                val leading = leadingContent as (@Composable ColumnScope.() -> Unit)?
                val buttons = trailingContent as (Any?, Any?, Any?) -> Any?
                val actions = actionContent as @Composable FlowRowScope.() -> Unit
                val shape = RoundedCornerShape(Dimens.cornerRadius)
                // Keyed on animation and isActive, the layer transform is rebuilt only when one of
                // them changes, so other recompositions reuse the same block.
                val layerBlock = remember(animation, isActive) { PanelLayerTransform(3, animation, isActive) }
                // The graphics layer comes first so its transform also covers the padding, clip
                // and border. Horizontal padding sits outside widthIn, so the card itself is at
                // most Dimens.maxWidth wide.
                val sized = modifier
                    .graphicsLayer(layerBlock as GraphicsLayerScope.() -> Unit)
                    .padding(horizontal = Dimens.horizontalPadding)
                    .widthIn(max = Dimens.maxWidth)
                // Clipping before background keeps the fill inside the rounded shape; the border
                // uses the same shape so its outline matches.
                val framed = sized.fillMaxWidth()
                    .clip(shape)
                    .background(AppColors.surface)
                    .border(1.dp, AppColors.outline, shape)
                val padding = Dimens.contentPadding
                val inset = ButtonInset
                // The bottom padding is reduced by ButtonInset, the same amount later taken off
                // the spacer above the button row.
                val padded = framed.padding(padding, padding, padding, padding - inset)

                // Outer column: title, optional subtitle, optional leading block, buttons
                Column(padded, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // The semantics block is remembered without keys, so one instance lasts for
                    // the whole composition; mergeDescendants is false.
                    val titleSemantics = remember { ReminderActions(29) }
                    val titleModifier = Modifier.fillMaxWidth()
                        .semantics(false, titleSemantics as SemanticsPropertyReceiver.() -> Unit)
                    // The title is limited to one line, and overlong text ends in an ellipsis.
                    Text(
                        titleText,
                        titleModifier,
                        color = AppColors.onSurface,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.SemiBold,
                        lineHeight = 22.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )

                    // The subtitle and its spacer appear only for a non-null subtitle.
                    if (subtitleText != null) {
                        Spacer(Modifier.height(Dimens.subtitleSpacing))
                        SubtitleText(subtitleText)
                    }

                    // The nested column has weight 1 with fill false, so it can shrink to fit the
                    // remaining height without stretching to fill it.
                    if (leading != null) {
                        // The gap before the leading block is 12dp after a lone title and 10dp
                        // after a subtitle.
                        Spacer(Modifier.height(if (subtitleText == null) 12.dp else 10.dp))
                        // Leading content gets its own nested column with 8dp between its
                        // children.
                        Column(
                            Modifier.weight(1f, false),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            // The leading content runs with the nested column as its ColumnScope,
                            // so its children get the 8dp spacing.
                            leading.invoke(this)
                        }
                    }

                    // The gap above the buttons is Dimens.actionsSpacing minus ButtonInset,
                    // matching the reduced bottom padding.
                    Spacer(Modifier.height(Dimens.actionsSpacing - inset))
                    val buttonSpacing = Dimens.buttonSpacing
                    // Buttons wrap onto new lines and are packed toward the end edge, with
                    // buttonSpacing between items and between lines.
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(buttonSpacing, Alignment.End),
                        verticalArrangement = Arrangement.spacedBy(buttonSpacing),
                    ) {
                        // The button lambda and the actions are handed together, with kind 9, to
                        // DialogContentLambda2, which renders inside this FlowRowScope.
                        DialogContentLambda2(buttons, 9, actions).Content(this)
                    }
                }
            }
        }
    }
}
