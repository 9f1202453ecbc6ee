package app.remote.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** A settings row that only informs: icon, title and subtitle, not tappable. */
@Composable
fun infoRow(title: String, subtitle: String?, icon: SettingsIcon) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsIconMark(icon)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = ThemeColors.textPrimary, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = ThemeColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/** A row with a title on the left and its value on the right. */
@Composable
fun InfoRow(title: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
    ) {
        Text(title, color = ThemeColors.textPrimary, fontSize = 15.sp)
        Text(value, color = ThemeColors.textSecondary, fontSize = 14.sp)
    }
}
