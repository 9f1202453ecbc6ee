package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** A titled card of settings rows. */
@Composable
fun SettingsGroup(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Text(title, color = ThemeColors.textSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 4.dp, bottom = 6.dp))
        Column(
            modifier = Modifier.fillMaxWidth().background(ThemeColors.cardBackground, RoundedCornerShape(12.dp)),
            content = content,
        )
    }
}

/** A settings row with an icon, a title, an optional subtitle; tapping it runs [onClick] while [enabled]. */
@Composable
fun SettingsItem(title: String, subtitle: String?, icon: SettingsIcon, enabled: Boolean = true, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        SettingsIconMark(icon)
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = if (enabled) ThemeColors.textPrimary else ThemeColors.textSecondary, fontSize = 15.sp)
            if (subtitle != null) Text(subtitle, color = ThemeColors.textSecondary, fontSize = 12.sp)
        }
    }
}

/** Placeholder art for a row's icon: a solid disc with the icon's initial (the drawn shapes are in IconDispatcher). */
@Composable
internal fun SettingsIconMark(icon: SettingsIcon) {
    Box(Modifier.size(24.dp).background(ThemeColors.iconBackground, CircleShape), contentAlignment = Alignment.Center) {
        Text(icon.name.take(1), color = ThemeColors.iconFill, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
