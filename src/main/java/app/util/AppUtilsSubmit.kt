@file:JvmName("AppUtils")
@file:JvmMultifileClass

package app.util

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import app.ui.primaryButtonBorder
import app.ui.primaryButtonColors

/** The full-width submit button of a form (MultiLambda kind 1): [text], or a spinner while [busy]; [onClick] when [enabled]. */
@Composable
fun SubmitButton(text: String, busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
        enabled = enabled && !busy,
        colors = primaryButtonColors(),
        border = primaryButtonBorder(enabled && !busy),
    ) {
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = ThemeColors.TextSecondary, strokeWidth = 2.dp)
        else Text(text, fontSize = 16.sp)
    }
}
