package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/**
 * One key of the terminal's shortcut strip (ActionLambda4 kind 0): shows [key]'s label (second) and, while [enabled],
 * hands its key name (first, a KeyNames name such as "escape") to [onKey], a (String) -> Unit.
 */
@Composable
fun ShortcutKeyButton(key: Pair<String, String>, onKey: Any?, enabled: Boolean) {
    @Suppress("UNCHECKED_CAST")
    val send = onKey as (String) -> Unit
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = Modifier
            .padding(horizontal = 3.dp)
            .widthIn(min = 48.dp)
            .heightIn(min = 40.dp)
            .background(ThemeColors.keyBarBackground, shape)
            .border(1.dp, ThemeColors.keyBarBorder, shape)
            .clickable(enabled = enabled, role = Role.Button) { send(key.first) }
            .padding(horizontal = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(key.second, color = if (enabled) ThemeColors.keyBarText else ThemeColors.keyBarDisabled, fontSize = 14.sp)
    }
}
