@file:JvmName("CompatUtils")
@file:JvmMultifileClass

package app.util2

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** One entry of a menu (ComposeDispatcher kind 1): its [title], an optional [subtitle] and ">"; a tap runs [onClick]. */
@Composable
fun NavigationItem(title: String, subtitle: String?, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f)) {
            Text(title, color = ThemeColors.textPrimary, fontSize = 15.sp)
            if (!subtitle.isNullOrEmpty()) Text(subtitle, color = ThemeColors.textSecondary, fontSize = 12.sp)
        }
        Text(">", color = ThemeColors.textSecondary, fontSize = 15.sp)
    }
}
