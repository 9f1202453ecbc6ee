package app.remote.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.device.FrameRateTarget
import app.device.LinkState
import app.settings.RemoteSettings
import app.state.ValueHolder
import app.theme.AppColors

internal class RemoteDrawerSectionGroupContent(
    private val items: List<FrameRateTarget>?,
    private val config: DrawerSectionConfig,
    private val onItemSelected: Function1<Int, Unit>,
    private val label: String?,
    private val highlighted: Boolean,
    private val onLabelClick: Function1<Int, Unit>,
    private val device: DevicePreset?,
    private val showDetails: Boolean,
    private val compact: Boolean,
    private val caption: UiText?,
    private val onAction: Function1<Int, Unit>,
    private val loading: Boolean,
    private val count: Int,
    private val style: RemoteSettings,
    private val source: ValueHolder<DevicePreset>,
    private val secondaryText: UiText?,
    private val onRetry: Function1<Int, Unit>,
    private val badge: Int?,
    private val summary: String,
    private val onHelp: kotlin.jvm.functions.Function0<Unit>?,
    private val expanded: Boolean,
    private val onToggle: Function1<Int, Unit>,
    private val state: LinkState,
    private val first: Boolean,
    private val onDismiss: Function1<Int, Unit>,
    private val onClose: kotlin.jvm.functions.Function0<Unit>
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        // The frame rate selector is shown once, ahead of the configured sections
        if (items != null && config.sections.contains(DrawerSection.FRAME_RATE)) {
            // indexOfFirst gives -1 when no item is current, so getOrNull returns null and no
            // description is shown.
            val selectedIndex = items.indexOfFirst { it.current }
            val selected = items.getOrNull(selectedIndex)
            val descText = if (selected != null) {
                // primary only chooses between two format strings. Both receive the same position.
                val resId = if (selected.primary)
                    2131691037 else 2131691036
                // The position is shown 1-based, so the third item reads as 3.
                stringResource(resId, selectedIndex + 1)
            } else null

            // The selector always reports 0 to onItemSelected, and the plain action section
            // reports 1.
            RemoteDrawerItems.ActionItem(
                stringResource(2131691038),
                descText, null, false,
                { onItemSelected(0) }, composer, 0, 12
            )
        }
        // Sections render in the order the config lists them, and a repeated entry renders again.
        for (item in config.sections) {
            // Branches follow the enum's declaration order, so reordering or adding DrawerSection
            // constants changes what each one draws or reaches the throwing branch.
            when (item.ordinal) {
                0 -> RemoteDrawerItems.LabelItem(label, highlighted, onLabelClick, composer, 0)
                1 -> RemoteDrawerItems.ActionItem(
                    UiTexts.resolve(DrawerTexts.actionItemLabel, composer), null, null, false,
                    { onItemSelected(1) }, composer, 0, 14
                )
                2 -> {
                    // Without a device preset, the fallback item uses count, style and the
                    // holder's current label, which may be null.
                    if (device != null) {
                        RemoteDrawerItems.PresetItem(
                            device, showDetails, compact, caption,
                            onAction, loading, composer, 0
                        )
                    } else {
                        RemoteDrawerItems.DefaultPresetItem(
                            count, showDetails, compact, caption,
                            onAction, style, loading, source.value?.label, composer, 0
                        )
                    }
                }
                3 -> {
                    if (device != null) {
                        RemoteDrawerItems.PresetDetailItem(
                            device, showDetails, secondaryText, onRetry,
                            badge, loading, source, composer, 0
                        )
                    } else {
                        RemoteDrawerItems.DefaultDetailItem(
                            summary, showDetails, secondaryText, onRetry,
                            style, loading, badge, composer, 0
                        )
                    }
                }
                4 -> {
                    // The help action appears only when a handler is given. The switch below is
                    // always drawn.
                    if (onHelp != null) {
                        RemoteDrawerItems.ActionItem(
                            UiTexts.resolve(ResourceText(2131690868), composer),
                            null, null, false, onHelp, composer, 0, 14
                        )
                    }
                    RemoteDrawerItems.SwitchItem(
                        UiTexts.resolve(DrawerTexts.toggleItemLabel, composer),
                        expanded, onToggle, false, composer, 0, 8
                    )
                    // A hint appears only while expanded and the link state ordinal is 1 or 3.
                    // Ordinals 0 and 2 show nothing, and any ordinal above 3 throws.
                    val stringId: ResourceText? = if (expanded) when (state.ordinal) {
                        0 -> null
                        1 -> ResourceText(2131690112)
                        2 -> null
                        3 -> ResourceText(2131690114)
                        else -> throw NoWhenBranchMatchedException()
                    } else null

                    if (stringId != null) {
                        Text(
                            text = UiTexts.resolve(stringId, composer),
                            color = AppColors.hintText,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            modifier = Modifier.padding(
                                start = RemoteDrawerItems.itemStartPadding,
                                end = RemoteDrawerItems.itemEndPadding,
                                bottom = 6.dp
                            ).semantics(mergeDescendants = false) {
                                // A polite live region lets accessibility services announce the
                                // hint when it appears or changes, without interrupting current
                                // speech.
                                liveRegion = LiveRegionMode.Polite
                            }
                        )
                    }
                }
                5 -> RemoteDrawerItems.SwitchItem(
                    UiTexts.resolve(ResourceText(2131690909), composer), first,
                    onDismiss, false, composer, 0, 8
                )
                6 -> RemoteDrawerItems.ActionItem(
                    UiTexts.resolve(ResourceText(2131690930), composer),
                    null, null, false, onClose, composer, 0, 14
                )
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
