package app.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/**
 * A drawer section (RemoteDrawerTrackSection's frame): a header with [icon] and [title], then
 * [content]. A [collapsible] section starts closed and its header opens and closes it; a section
 * without items ([hasItems] false) shows its header dimmed and does not open. A guess from the one
 * caller: the drawer's other sections (StreamDrawerParts) are its style.
 */
@Composable
internal fun RemoteDrawerTrack(
    title: String,
    icon: ImageVector,
    hasItems: Boolean,
    collapsible: Boolean,
    content: @Composable () -> Unit,
) {
    var expanded by rememberSaveable(title) { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 48.dp)
                .clickable(enabled = collapsible && hasItems, role = Role.Button) { expanded = !expanded }
                .padding(horizontal = ContentPadding),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val color = if (hasItems) ThemeColors.textPrimary else ThemeColors.mutedText
            Icon(icon, contentDescription = null, Modifier.size(20.dp), tint = color)
            Spacer(Modifier.width(12.dp))
            Text(title, Modifier.weight(1f), color = color, fontSize = 15.sp)
            if (collapsible && hasItems) Text(if (expanded) "\u25B4" else "\u25BE", color = color, fontSize = 15.sp)
        }
        if (hasItems && (!collapsible || expanded)) content()
    }
}

/**
 * One option of a drawer section: [label] with an optional [secondary] line and [badge]; [selected]
 * marks the current option, and [dense] rows are lower and indented under their header.
 */
@Composable
internal fun SelectableRow(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    secondary: String,
    badge: String?,
    dense: Boolean,
    onClick: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = if (dense) 40.dp else 48.dp)
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .padding(start = if (dense) ContentPadding * 2 else ContentPadding, end = ContentPadding),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val color = when {
            !enabled -> ThemeColors.mutedText
            selected -> ThemeColors.highlight
            else -> ThemeColors.textPrimary
        }
        Column(Modifier.weight(1f)) {
            Text(label, color = color, fontSize = 15.sp)
            if (secondary.isNotEmpty()) Text(secondary, color = ThemeColors.mutedText, fontSize = 12.sp)
        }
        if (badge != null) Text(badge, Modifier.padding(horizontal = 8.dp), color = ThemeColors.highlight, fontSize = 11.sp)
        if (selected) Text("\u2713", color = ThemeColors.highlight, fontSize = 15.sp)
    }
}
