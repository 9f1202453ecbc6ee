package app.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** Colour of the settings page titles. */
val titleColor: Color = ThemeColors.textPrimary

/** Title bar of a settings sub-page: a back arrow that runs [onBack], then [title]. */
@Composable
fun SettingsHeader(title: String, onBack: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            "\u2190",
            color = titleColor,
            fontSize = 20.sp,
            modifier = Modifier.clickable(role = Role.Button, onClick = onBack).padding(8.dp),
        )
        Text(title, color = titleColor, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
    }
}
