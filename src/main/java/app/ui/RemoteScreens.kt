@file:JvmName("RemoteScreensKt")

package app.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.session.PreviewPort
import com.obdavan.remote.controller.R

/*
 * Rectangle data of the small pixel icons that IconPaths builds: each array is read as groups of four floats
 * (x, y, width, height) on a 24 x 24 grid.
 * A guess throughout: the first commit holds none of these arrays, so each one draws a plain shape that matches its
 * name (a frame, a globe, a card, a dot, a spinner).
 */

/** A guess: a dialog frame with a title bar. */
@JvmField
val dialogIconCoords = floatArrayOf(3f, 4f, 18f, 2f, 3f, 18f, 18f, 2f, 3f, 4f, 2f, 16f, 19f, 4f, 2f, 16f, 3f, 8f, 18f, 1f)

/** A guess: the same frame, smaller. */
@JvmField
val dialogIconCoordsSmall = floatArrayOf(6f, 7f, 12f, 2f, 6f, 15f, 12f, 2f, 6f, 7f, 2f, 10f, 16f, 7f, 2f, 10f)

/** A guess: a globe as a square ring with one meridian and one parallel. */
@JvmField
val globeCoords = floatArrayOf(4f, 4f, 16f, 2f, 4f, 18f, 16f, 2f, 4f, 4f, 2f, 16f, 18f, 4f, 2f, 16f, 11f, 4f, 2f, 16f, 4f, 11f, 16f, 2f)

/** A guess: a screen on a stand. */
@JvmField
val illustrationCoords = floatArrayOf(2f, 3f, 20f, 13f, 10f, 16f, 4f, 3f, 6f, 19f, 12f, 2f)

/** A guess: a status dot. */
@JvmField
val statusCoords = floatArrayOf(8f, 8f, 8f, 8f)

/** A guess: a spinner as four short bars around the centre. */
@JvmField
val spinnerCoords = floatArrayOf(11f, 2f, 2f, 6f, 16f, 11f, 6f, 2f, 11f, 16f, 2f, 6f, 2f, 11f, 6f, 2f)

/** The line a host's port list shows while it has no port to preview (ComposableAction2's other kind). */
@Composable
fun EmptyStateMessage(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().padding(vertical = 24.dp), contentAlignment = Alignment.Center) {
        Text(stringResource(R.string.main_no_ports), color = ThemeColors.textSecondary, fontSize = 13.sp)
    }
}

/** One port of a host's preview list: its number, its process and hint; a tap opens its preview ([onOpen]). */
@Composable
fun SessionRow(port: PreviewPort, onOpen: (PreviewPort) -> Unit) {
    Column(Modifier.fillMaxWidth().clickable { onOpen(port) }.padding(horizontal = 20.dp, vertical = 12.dp)) {
        Text("${port.port} · ${port.process}", color = ThemeColors.textPrimary, fontSize = 15.sp)
        port.hint?.let { Text(it, color = ThemeColors.textSecondary, fontSize = 12.sp) }
    }
}
