package app.remote.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import app.login.AccentIcon
import app.login.ApprovedState
import app.login.LargeTintedIcon
import app.login.PermissionOutcome
import app.login.PermissionState
import app.login.TintedIcon
import app.login.WarningIcon
import app.ui.ThemeColors

/**
 * The glyph in the header card of the camera screens (ContentLambda kinds 12 and 13). Mode 1 takes a
 * PermissionState: the camera glyph, in the warning tint while permission is still to be asked for. Mode 2 takes a
 * PermissionOutcome: its tone's mark. These are the marks that CameraPermissionScreenKt's cards draw.
 */
class PermissionGlyph(private val mode: Int, private val status: Any) {
    @Composable
    fun Content() {
        if (mode == 1) {
            val state = status as PermissionState
            LargeTintedIcon(Color(if (state == PermissionState.NEEDS_REQUEST) ThemeColors.WARNING_STRONG else ThemeColors.INFO_STRONG))
        } else {
            when ((status as PermissionOutcome).tone) {
                ApprovedState.SUCCESS -> AccentIcon(ThemeColors.toolbarBackground)
                ApprovedState.NOTICE -> WarningIcon(Color(ThemeColors.INFO_STRONG))
                ApprovedState.ERROR -> TintedIcon(ThemeColors.keyBarHighlight)
            }
        }
    }
}
