/*
 * Composable lambda object for a back button's content: an icon tinted by a packed color for kind
 * 0, otherwise a skip-wait label.
 */
package app.remote.ui

import app.ui.ThemeColors
import com.obdavan.remote.controller.R
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.graphics.Color

class BackButtonContent(val value: Long, val kind: Int) : @Composable () -> Unit {
	@Composable
	override fun invoke() {
		when (kind) {
			// The Long is reinterpreted as the packed ULong bits that Compose Color takes; any
			// other kind shows seconds only when value is above zero.
			0 -> renderKindField(BannerIconKind.BACK, Color(value.toULong()), 20)
			else -> Text(
				if (value > 0) pluralStringResource(R.plurals.skip_wait_seconds, value.toInt(), value.toInt()) else stringResource(R.string.action_skip_wait),
				color = ThemeColors.accentBlue,
			)
		}
	}
}
