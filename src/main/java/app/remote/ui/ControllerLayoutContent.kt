package app.remote.ui

import android.content.res.Configuration
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.columnMeasurePolicy
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.Updater
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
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
 * Renders one of two panels. The mode set by the constructor decides how the untyped fields are
 * cast, so a field set by one constructor must never be read through the other branch.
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
) : (Any?, Any?) -> Any? {

    /**
     * Mode 1 draws a card with the given modifier and entrance animation. Its subtitle and leading
     * block are optional.
     */
    constructor(
        modifier: Modifier,
        animation: EntranceAnimation,
        isActive: Boolean,
        title: String,
        subtitle: String?,
        leadingContent: ((Any?, Any?, Any?) -> Any?)?,
        trailingContent: (Any?, Any?, Any?) -> Any?,
        actionContent: ComposableLambda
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
     * Mode 0 draws a panel at the side or bottom, sized from the screen configuration.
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

    override fun invoke(p1: Any?, p2: Any?): Any? {
        return when (mode) {
            0 -> {
                val composer = p1 as Composer
                val changed = (p2 as Number).toInt()
                val config = configuration as Configuration
                // When the low two bits equal 2, no argument changed, and a skipping composer
                // keeps the previous output.
                if ((changed and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val isSide = (layout as PanelPlacement) == PanelPlacement.SIDE
                    // A side panel is rounded on every corner, a bottom panel only on top
                    val shape = if (isSide) {
                        RoundedCornerShape(20.dp)
                    } else {
                        RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
                    }
                    // Height is a share of the screen height, clamped to a range. A side panel on
                    // a 400dp-tall screen gets 136dp. A bottom panel on a 900dp screen computes
                    // 180dp and is clamped to 150dp.
                    val panelHeight = if (isSide) {
                        Dp(config.screenHeightDp * 0.34f).coerceIn(Dp(72f), Dp(160f))
                    } else {
                        Dp(config.screenHeightDp * 0.2f).coerceIn(Dp(72f), Dp(150f))
                    }
                    val panelModifier = if (isSide) {
                        // Side width is 46% of screen width, truncated and capped at 380dp. A
                        // 600dp-wide screen gives 276dp, and a 1000dp screen gives 380dp.
                        Modifier.width(min(380, (config.screenWidthDp * 0.46f).toInt()).dp)
                            .fillMaxHeight()
                            .padding(8.dp)
                    } else {
                        // A bottom panel fills the width, up to 560dp.
                        Modifier.widthIn(max = 560.dp).fillMaxWidth()
                    }
                    val border = BorderStroke(1.dp, AppColors.outline)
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
                    Surface(
                        panelModifier, shape, AppColors.surface, 0L, 0f, 0f, border,
                        rememberComposableLambda(554925958, true, body, composer),
                        composer, 14156160, 56
                    )
                }
                Unit
            }
            else -> {
                val composer = p1 as Composer
                if (((p2 as Number).toInt() and 3) == 2 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    val modifier = layout as Modifier
                    val animation = configuration as EntranceAnimation
                    val titleText = title as String
                    val subtitleText = subtitle as String?
                    val leading = leadingContent as ((Any?, Any?, Any?) -> Any?)?
                    val buttons = trailingContent as (Any?, Any?, Any?) -> Any?
                    val actions = actionContent as ComposableLambda
                    val shape = RoundedCornerShape(Dimens.cornerRadius)
                    // The layer block is cached and rebuilt only when the animation instance or
                    // isActive changes, so the graphics layer keeps the same block across other
                    // recompositions.
                    composer.startReplaceGroup(-382061418)
                    val invalid = composer.changedInstance(animation) or composer.changed(isActive)
                    var layerBlock = composer.rememberedValue()
                    if (invalid || layerBlock === Composer.Empty) {
                        layerBlock = PanelLayerTransform(3, animation, isActive)
                        composer.updateRememberedValue(layerBlock)
                    }
                    composer.endReplaceGroup()
                    val sized = modifier
                        .graphicsLayer(layerBlock as GraphicsLayerScope.() -> Unit)
                        .padding(horizontal = Dimens.horizontalPadding)
                        .widthIn(max = Dimens.maxWidth)
                    val framed = sized.fillMaxWidth()
                        .clip(shape)
                        .background(AppColors.surface)
                        .border(1.dp, AppColors.outline, shape)
                    val padding = Dimens.contentPadding
                    val inset = ButtonInset
                    // The bottom padding is reduced by ButtonInset, and the spacer above the
                    // buttons is reduced by the same amount, so the buttons' own inset adds no
                    // extra space.
                    val padded = framed.padding(padding, padding, padding, padding - inset)

                    // Outer column: title, optional subtitle, optional leading block, buttons
                    val columnPolicy = columnMeasurePolicy(Arrangement.Top, Alignment.Start, composer, 0)
                    val keyHash = composer.compoundKeyHash
                    val localMap = composer.currentCompositionLocalMap
                    val materialized = materializeModifier(composer, padded)
                    val nodeConstructor = ComposeUiNode.Constructor
                    // The column node is created on first composition and reused after that. The
                    // measure policy, locals and modifier are pushed on every pass.
                    composer.startReusableNode()
                    if (composer.inserting) {
                        composer.createNode(nodeConstructor)
                    } else {
                        composer.useNode()
                    }
                    val setMeasurePolicy = ComposeUiNode.SetMeasurePolicy
                    Updater<ComposeUiNode>(composer).set(columnPolicy, setMeasurePolicy)
                    val setLocalMap = ComposeUiNode.SetResolvedCompositionLocals
                    Updater<ComposeUiNode>(composer).set(localMap, setLocalMap)
                    val setKeyHash = ComposeUiNode.SetCompositeKeyHash
                    // The key hash is written only on insert or when it differs from the
                    // remembered value.
                    if (composer.inserting || composer.rememberedValue() != keyHash) {
                        applyKeyHash(keyHash, composer, keyHash, setKeyHash)
                    }
                    val setModifier = ComposeUiNode.SetModifier
                    Updater<ComposeUiNode>(composer).set(materialized, setModifier)

                    // The title semantics block is remembered without keys, so it is built once
                    // for this position and kept.
                    composer.startReplaceGroup(490619598)
                    var titleSemantics = composer.rememberedValue()
                    if (titleSemantics === Composer.Empty) {
                        titleSemantics = ReminderActions(29)
                        composer.updateRememberedValue(titleSemantics)
                    }
                    composer.endReplaceGroup()
                    val titleModifier = Modifier.fillMaxWidth()
                        .semantics(false, titleSemantics as SemanticsPropertyReceiver.() -> Unit)
                    Text(
                        titleText, titleModifier, AppColors.onSurface, 16.sp, null, FontWeight.e, null, 0L,
                        null, null, 22.sp, 2, false, 1, 0, null, null,
                        composer, 200064, 3126, 119760
                    )

                    // Each optional block has its own replace group, so showing or hiding the
                    // subtitle or the leading block does not shift the remembered slots after it.
                    composer.startReplaceGroup(490631564)
                    if (subtitleText != null) {
                        Spacer(Modifier.height(Dimens.subtitleSpacing), composer)
                        SubtitleText(subtitleText, null, 0L, composer, 0, 6)
                    }
                    composer.endReplaceGroup()

                    composer.startReplaceGroup(490637803)
                    if (leading != null) {
                        // The gap before the leading block is 12dp after the title alone and 10dp
                        // after a subtitle.
                        Spacer(Modifier.height(if (subtitleText == null) 12.dp else 10.dp), composer)
                        val columnScope = ColumnScopeInstance
                        val leadingModifier = columnScope.a(Modifier, false)
                        // Leading content gets its own nested column with 8dp between its
                        // children. It reuses the node setters of the outer column.
                        val leadingPolicy = columnMeasurePolicy(Arrangement.spacedBy(8.dp), Alignment.Start, composer, 6)
                        val leadingKeyHash = composer.compoundKeyHash
                        val leadingLocalMap = composer.currentCompositionLocalMap
                        val leadingMaterialized = materializeModifier(composer, leadingModifier)
                        composer.startReusableNode()
                        if (composer.inserting) {
                            composer.createNode(nodeConstructor)
                        } else {
                            composer.useNode()
                        }
                        Updater<ComposeUiNode>(composer).set(leadingPolicy, setMeasurePolicy)
                        Updater<ComposeUiNode>(composer).set(leadingLocalMap, setLocalMap)
                        if (composer.inserting || composer.rememberedValue() != leadingKeyHash) {
                            applyKeyHash(leadingKeyHash, composer, leadingKeyHash, setKeyHash)
                        }
                        Updater<ComposeUiNode>(composer).set(leadingMaterialized, setModifier)
                        leading.invoke(columnScope, composer, 6)
                        // Closes the nested leading column and must pair with its
                        // startReusableNode.
                        composer.endNode()
                    }
                    composer.endReplaceGroup()

                    // Buttons wrap onto new rows when they do not fit, aligned to the end with
                    // equal spacing.
                    Spacer(Modifier.height(Dimens.actionsSpacing - inset), composer)
                    val buttonSpacing = Dimens.buttonSpacing
                    FlowRow(
                        Modifier.fillMaxWidth(),
                        Arrangement.spacedBy(buttonSpacing, Alignment.End),
                        Arrangement.spacedBy(buttonSpacing),
                        0, 0, null,
                        rememberComposableLambda(-1578967570, true, DialogContentLambda2(buttons, 9, actions), composer),
                        composer, 1573302, 56
                    )
                    // Closes the outer column opened above. The title, subtitle, leading block and
                    // buttons must all be emitted before this line.
                    composer.endNode()
                }
                Unit
            }
        }
    }
}
