/*
 * Picks one fixed text label per controller button index; only the log and reconnect labels are
 * colored, and index 1 shows a larger bold label resolved at run time.
 */
package app.remote.ui

import app.ui.ThemeColors
import com.obdavan.remote.controller.R
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * ButtonContents — label content of the controller's buttons, chosen by [index] (0-5).
 */
@Composable
fun ButtonContents(index: Int) {
	// Any index other than 0 to 4, including negatives, falls through to the reconnect label.
	when (index) {
		0 -> Text(stringResource(R.string.action_log), color = ThemeColors.accentRed)
		1 -> Text(ControllerLabels.actionLabel.resolve(), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
		2 -> Text(stringResource(R.string.action_close))
		3 -> Text(stringResource(R.string.action_fullscreen))
		4 -> Text(stringResource(R.string.action_exit_fullscreen))
		else -> Text(stringResource(R.string.action_reconnect), color = ThemeColors.accentBlue)
	}
}
