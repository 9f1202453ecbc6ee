/*
 * Renders a drawer track of media options as selectable rows, marking the option whose value
 * equals selectedValue and calling onSelect on tap.
 */
package app.remote.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

@Composable
internal fun RemoteDrawerTrackSection(
    title: String,
    icon: ImageVector,
    items: List<RemoteMediaOption>,
    selectedValue: Any?,
    onSelect: (RemoteMediaOption) -> Unit,
    track: Boolean,
    displayLabel: @Composable (RemoteMediaOption) -> String = { it.label.labelAt() },
    subtitleLabel: (RemoteMediaOption) -> String = { "" },
    showBadge: Boolean = false,
    collapsible: Boolean = true
) {
    val labels = items.map { displayLabel(it) }
    // hasItems is true only if at least one option is enabled.
    RemoteDrawerTrack(
        title = title,
        icon = icon,
        hasItems = items.any(RemoteMediaOption::enabled),
        collapsible = collapsible
    ) {
        // A row is enabled only if both track and option are, badges appear only with showBadge,
        // and collapsible tracks use dense rows.
        items.forEachIndexed { index, option ->
            SelectableRow(
                label = labels[index],
                selected = selectedValue == option.value,
                enabled = track && option.enabled,
                secondary = subtitleLabel(option),
                badge = if (showBadge) option.badge?.labelAt() else null,
                dense = collapsible,
                onClick = { onSelect(option) }
            )
        }
    }
}
