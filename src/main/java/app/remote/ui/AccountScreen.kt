@file:JvmName("AccountScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** Colour of the labels of text buttons on the account screens. */
val textButtonColor = ThemeColors.accentBlue

/**
 * A settings row that runs [onClick] when tapped; a disabled row shows muted and ignores taps. With [showEndIcon] a
 * chevron at its end says that it opens something.
 */
@Composable
fun clickableRow(title: String, subtitle: String?, icon: SettingsIcon, enabled: Boolean = true, showEndIcon: Boolean = false, onClick: () -> Unit) {
    Box(contentAlignment = Alignment.CenterEnd) {
        SettingsItem(title, subtitle, icon, enabled, onClick)
        if (showEndIcon) Text("\u203A", Modifier.padding(end = 16.dp), color = ThemeColors.textSecondary, fontSize = 18.sp)
    }
}

/** Vertical gap between two rows, [height] dp high (0 for a plain row break). */
@Composable
fun verticalSpacer(height: Int = 8) {
    Spacer(Modifier.height(height.dp))
}

/**
 * The [icon] in [color], [size] dp square. Its art is the placeholder of SettingsIconMark (the icon's initial) until
 * IconDispatcher's drawn shapes are in the build.
 */
@Composable
fun renderKindField(icon: SettingsIcon, color: Color, size: Int) {
    Box(Modifier.size(size.dp), contentAlignment = Alignment.Center) {
        Text(icon.name.take(1), color = color, fontSize = (size * 0.6f).sp, fontWeight = FontWeight.SemiBold)
    }
}
