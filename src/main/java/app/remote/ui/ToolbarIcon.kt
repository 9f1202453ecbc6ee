package app.remote.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

/**
 * A toolbar's named icon in [tint]; [name] is also its content description. Guess: the app's own glyph of that name
 * (IconPainter's drawRemoteIcon, still out of the build) is drawn by the served material icon of the same meaning;
 * "refresh" is the only name its callers give.
 */
@Composable
fun ToolbarIcon(name: String, tint: Color, modifier: Modifier) {
    when (name) {
        "refresh" -> Icon(Icons.Filled.Refresh, contentDescription = name, modifier = modifier, tint = tint)
    }
}
