/*
 * Builds a button's row content as a composable lambda that picks one of two layouts from kind.
 * Kind 0 shows a 20 dp spinner in enabledColor while enabled and a refresh icon in disabledColor
 * otherwise. Any other kind shows a globe icon tinted by enabled, a 12 dp gap and a
 * string-resource label at 16 sp.
 */
package app.remote.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.theme.AppIcon
import app.theme.GlobeIcon

internal class ActionButtonContent(
    private val enabled: Boolean,
    private val enabledColor: Color,
    private val disabledColor: Color,
    private val kind: Int
) {

    /** The button's row content. */
    val content: @Composable RowScope.() -> Unit = {
        when (kind) {
            // Only kind 0 ever shows the spinner, and only while enabled; when disabled it falls
            // back to the REFRESH icon at size 20.
            0 -> {
                if (enabled) {
                    CircularProgressIndicator(
                        Modifier.size(20.dp), enabledColor, 2.dp
                    )
                } else {
                    renderKindField(BannerIconKind.REFRESH, disabledColor, 20)
                }
            }
            else -> {
                // Every kind other than 0 lands here, negative values included; only the icon tint
                // reacts to enabled, not the label.
                GlobeIcon(
                    AppIcon.GLOBE,
                    if (enabled) enabledColor else disabledColor,
                    Modifier.size(20.dp),
                )
                Spacer(modifier = Modifier.width(12.dp))
                Text(
                    stringResource(2131689817),
                    fontSize = 16.sp
                )
            }
        }
    }
}
