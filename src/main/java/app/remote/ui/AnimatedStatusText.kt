/*
 * Renders a centred status line whose string resource is picked from an integer stage, drawn with
 * the given Shadow as the text style's shadow.
 */
package app.remote.ui

import app.ui.ThemeColors
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.obdavan.remote.controller.R

@Composable
fun AnimatedContentScope.AnimatedStatusText(
    action: Int,
    color: Shadow,
) {
    // Clamping makes every input pick a string. For example, 7 becomes 3 and shows the idle text,
    // and -2 becomes 0 and shows the connected text.
    val stage = action.coerceIn(0, 3)
    val text = when (stage) {
        0 -> R.string.reminder_status_connected
        1 -> R.string.reminder_status_working
        2 -> R.string.reminder_status_needs_attention
        else -> R.string.reminder_status_idle
    }
    // A polite live region lets accessibility services announce a new status when the text
    // changes, without cutting off speech in progress.
    Text(
        text = stringResource(text),
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        color = ThemeColors.foregroundLight,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 22.sp,
        style = TextStyle(shadow = color),
    )
}
