@file:JvmName("AccountScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/**
 * A titled list of radio rows, one per (label, value) of [items]. Values in [resolutionItems] (the disabled ones)
 * and the whole list while not [enabled] take no taps; with [lockCurrentValue] the selected row takes none either
 * (a guess: nothing here sets it). A tap hands the row's value, an Int, to [onSelect]. The remote settings' frame
 * rates use it; its restart lambda is RequestLambda (kind 0).
 */
@Composable
fun renderSelectableList(
    title: String,
    items: List<Pair<String, Any?>>,
    selected: Int?,
    onSelect: (Int) -> Unit,
    enabled: Boolean,
    lockCurrentValue: Boolean,
    resolutionItems: Set<Any?>,
) {
    Text(title, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp), color = ThemeColors.textPrimary, fontSize = 15.sp)
    items.forEach { (label, value) ->
        val isSelected = value == selected
        val rowEnabled = enabled && value !in resolutionItems && !(lockCurrentValue && isSelected)
        Row(
            modifier = Modifier.fillMaxWidth()
                .selectable(selected = isSelected, enabled = rowEnabled, role = Role.RadioButton) { onSelect(value as Int) }
                .padding(horizontal = 16.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = isSelected, onClick = null, enabled = rowEnabled)
            drawSelectableLabel(label, rowEnabled)
        }
    }
}

/** A selectable row's label, muted while the row takes no taps. Guess: the flag is the row's enabled state. */
@Composable
fun drawSelectableLabel(label: String, enabled: Boolean) {
    Text(label, color = if (enabled) ThemeColors.textPrimary else ThemeColors.textSecondary, fontSize = 14.sp)
}
