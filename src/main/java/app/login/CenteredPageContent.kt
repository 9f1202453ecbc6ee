/*
 * Draws a loading indicator inside the caller's column: a 32 dp accent spinner, a 14 dp gap, then
 * the muted loading message.
 */
package app.login

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.ui.resolveStringComposable
import app.ui.ThemeColors

@Composable
internal fun ColumnScope.CenteredPageContent() {
    CircularProgressIndicator(
        modifier = Modifier.size(32.dp),
        color = ThemeColors.accent,
        strokeWidth = 2.dp,
    )
    Spacer(Modifier.height(14.dp))
    // The message is resolved through resolveStringComposable during composition, not passed in.
    Text(resolveStringComposable(LoginStrings.loadingMessage), color = ThemeColors.mutedText, fontSize = 15.sp)
}
