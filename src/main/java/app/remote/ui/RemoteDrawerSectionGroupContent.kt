/*
 * Renders the remote drawer's sections into a column from state and callbacks fixed at
 * construction. Content first emits a frame rate row when items is non-null and the config lists
 * FRAME_RATE. It then walks config.sections in order and dispatches on each section's enum ordinal
 * to a RemoteDrawerItems builder. For the preset and detail sections, a non-null device selects
 * the device-specific builder and a null one selects the default builder.
 */
package app.remote.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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

/**
 * All properties are vals, so every recomposition of Content reads the same values until a new
 * instance is built.
 */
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
    private val onHelp: (() -> Unit)?,
    private val expanded: Boolean,
    private val onToggle: Function1<Int, Unit>,
    private val state: LinkState,
    private val first: Boolean,
    private val onDismiss: Function1<Int, Unit>,
    private val onClose: () -> Unit
) {

    /** The drawer sections of a column ([scope]), in the order the config lists them. */
    @Composable
    fun Content(scope: ColumnScope) {
        // The frame rate selector is shown once, ahead of the configured sections
        if (items != null && config.sections.contains(DrawerSection.FRAME_RATE)) {
            // indexOfFirst yields -1 when no item is current, and getOrNull(-1) then gives null,
            // so the row gets no description.
            val selectedIndex = items.indexOfFirst { it.current }
            val selected = items.getOrNull(selectedIndex)
            val descText = if (selected != null) {
                // The primary flag picks one of two format strings, and each gets the 1-based
                // position; for example, the third item passes 3.
                val resId = if (selected.primary)
                    2131691037 else 2131691036
                stringResource(resId, selectedIndex + 1)
            } else null

            // This row always reports 0 to onItemSelected, which keeps it distinct from the
            // configured action row's 1.
            RemoteDrawerItems.ActionItem(
                stringResource(2131691038),
                descText, null, false,
                { onItemSelected(0) })
        }
        for (item in config.sections) {
            // Dispatch uses the enum ordinal, so reordering the section enum's constants changes
            // what each entry renders; any ordinal above 6 throws.
            when (item.ordinal) {
                0 -> RemoteDrawerItems.LabelItem(label, highlighted, onLabelClick)
                1 -> RemoteDrawerItems.ActionItem(
                    UiTexts.resolve(DrawerTexts.actionItemLabel), null, null, false,
                    { onItemSelected(1) })
                // With no device, the default item uses count and style, plus the label of
                // source's current value, or null if source holds none.
                2 -> {
                    if (device != null) {
                        RemoteDrawerItems.PresetItem(
                            device, showDetails, compact, caption,
                            onAction, loading)
                    } else {
                        RemoteDrawerItems.DefaultPresetItem(
                            count, showDetails, compact, caption,
                            onAction, style, loading, source.value?.label)
                    }
                }
                // The same device split applies here; the default variant takes summary instead,
                // and only the device variant receives source itself.
                3 -> {
                    if (device != null) {
                        RemoteDrawerItems.PresetDetailItem(
                            device, showDetails, secondaryText, onRetry,
                            badge, loading, source)
                    } else {
                        RemoteDrawerItems.DefaultDetailItem(
                            summary, showDetails, secondaryText, onRetry,
                            style, loading, badge)
                    }
                }
                // The help row appears only when onHelp is supplied, but the toggle switch below
                // it is emitted either way.
                4 -> {
                    if (onHelp != null) {
                        RemoteDrawerItems.ActionItem(
                            UiTexts.resolve(ResourceText(2131690868)),
                            null, null, false, onHelp)
                    }
                    RemoteDrawerItems.SwitchItem(
                        UiTexts.resolve(DrawerTexts.toggleItemLabel),
                        expanded, onToggle, false)
                    // A hint exists only while expanded and only for state ordinals 1 and 3;
                    // ordinals 0 and 2, or a collapsed switch, give null, and ordinals past 3
                    // throw.
                    val stringId: ResourceText? = if (expanded) when (state.ordinal) {
                        0 -> null
                        1 -> ResourceText(2131690112)
                        2 -> null
                        3 -> ResourceText(2131690114)
                        else -> throw NoWhenBranchMatchedException()
                    } else null

                    if (stringId != null) {
                        Text(
                            text = UiTexts.resolve(stringId),
                            color = AppColors.hintText,
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                            modifier = Modifier.padding(
                                start = RemoteDrawerItems.itemStartPadding,
                                end = RemoteDrawerItems.itemEndPadding,
                                bottom = 6.dp
                            ).semantics(mergeDescendants = false) {
                                // A polite live region lets accessibility services announce the
                                // hint when it appears or changes, without cutting off current
                                // speech.
                                liveRegion = LiveRegionMode.Polite
                            }
                        )
                    }
                }
                // The switch shows first as its checked state and passes changes to onDismiss.
                5 -> RemoteDrawerItems.SwitchItem(
                    UiTexts.resolve(ResourceText(2131690909)), first,
                    onDismiss, false)
                // This closing row calls onClose directly and passes no index.
                6 -> RemoteDrawerItems.ActionItem(
                    UiTexts.resolve(ResourceText(2131690930)),
                    null, null, false, onClose)
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
