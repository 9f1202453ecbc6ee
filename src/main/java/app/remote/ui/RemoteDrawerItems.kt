package app.remote.ui

import androidx.compose.runtime.Composable
import app.settings.RemoteSettings
import app.state.ValueHolder
import com.obdavan.remote.controller.R

/**
 * The sections of the tools drawer's section group (RemoteDrawerSectionGroupContent), in the order its branches
 * take them: the display row, an action row, the preset row and its detail, the TV entry with the desktop sound
 * switch, the keyboard switch and the touch feedback row.
 */
internal enum class DrawerSection { FRAME_RATE, ACTION, PRESET, PRESET_DETAIL, TV_AND_SOUND, KEYBOARD, TOUCH_FEEDBACK }

/** Which sections the drawer's section group draws, in this order. */
internal data class DrawerSectionConfig(val sections: List<DrawerSection>)

/** A preset the drawer's preset rows show by its [label]. */
internal data class DevicePreset(val label: String)

/** The labels of the drawer's action row and sound switch. */
internal object DrawerTexts {
    /** Guess: the action row opens the remote settings. */
    val actionItemLabel: LabelProvider = ResourceText(R.string.settings)
    val toggleItemLabel: LabelProvider = RemotePageTexts.emptyMessage
}

/** The drawer's rows, drawn with the drawer's option rows ([SelectableRow]) and switches ([toggleRow]). */
internal object RemoteDrawerItems {
    val itemStartPadding = ContentPadding
    val itemEndPadding = ContentPadding

    /** A row with [title], an optional [detail] line and [badge]; a tap runs [onClick]. */
    @Composable
    fun ActionItem(title: String, detail: String?, badge: String?, selected: Boolean, onClick: () -> Unit) =
        SelectableRow(title, selected, true, detail.orEmpty(), badge, false, onClick)

    /** A row for [label], drawn only when there is one; a tap hands 0 to [onClick]. */
    @Composable
    fun LabelItem(label: String?, highlighted: Boolean, onClick: (Int) -> Unit) {
        if (label != null) SelectableRow(label, highlighted, true, "", null, false) { onClick(0) }
    }

    /** A switch row; [onChange] gets 1 when it is turned on and 0 when off. */
    @Composable
    fun SwitchItem(title: String, checked: Boolean, onChange: (Int) -> Unit, dense: Boolean) =
        toggleRow(title, null, checked) { onChange(if (it) 1 else 0) }

    @Composable
    fun PresetItem(
        device: DevicePreset, showDetails: Boolean, compact: Boolean, caption: UiText?, onAction: (Int) -> Unit,
        loading: Boolean,
    ) = SelectableRow(device.label, false, !loading, if (showDetails) UiTexts.resolve(caption) else "", null, compact) {
        onAction(0)
    }

    @Composable
    fun DefaultPresetItem(
        count: Int, showDetails: Boolean, compact: Boolean, caption: UiText?, onAction: (Int) -> Unit,
        style: RemoteSettings, loading: Boolean, label: String?,
    ) = SelectableRow(label ?: count.toString(), false, !loading, if (showDetails) UiTexts.resolve(caption) else "", null, compact) {
        onAction(count)
    }

    @Composable
    fun PresetDetailItem(
        device: DevicePreset, showDetails: Boolean, secondaryText: UiText?, onRetry: (Int) -> Unit, badge: Int?,
        loading: Boolean, source: ValueHolder<DevicePreset>,
    ) = SelectableRow(
        device.label, source.value == device, !loading, if (showDetails) UiTexts.resolve(secondaryText) else "",
        badge?.toString(), false,
    ) { onRetry(0) }

    @Composable
    fun DefaultDetailItem(
        summary: String, showDetails: Boolean, secondaryText: UiText?, onRetry: (Int) -> Unit, style: RemoteSettings,
        loading: Boolean, badge: Int?,
    ) = SelectableRow(
        summary, false, !loading, if (showDetails) UiTexts.resolve(secondaryText) else "", badge?.toString(), false,
    ) { onRetry(0) }
}
