package app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import app.ui.ThemeColors

// Content of a Button (kind 0) and of a TextButton (kind 1).
object ButtonComposable {
    val button: @Composable RowScope.() -> Unit = {
        Text(stringResource(2131689708))
    }

    val textButton: @Composable RowScope.() -> Unit = {
        Text(stringResource(2131690797), color = ThemeColors.accentBlue)
    }
}
