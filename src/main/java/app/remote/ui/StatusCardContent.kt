/*
 * Draws a rounded, bordered status card in theme colors, holding a spinner with title as its
 * accessibility label beside a DialogButton given message and onDismiss.
 */
package app.remote.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import app.remote.theme.DialogButton
import app.ui.ThemeColors

/** Bordered card with a small progress indicator next to an action button. */
@Composable
internal fun StatusCardContent(
    title: String,
    message: String,
    onDismiss: () -> Unit,
) {
    Surface(
        shape = RoundedCornerShape(14.dp),
        color = ThemeColors.surfaceColor,
        border = BorderStroke(1.dp, ThemeColors.borderColor),
    ) {
        // The 16dp padding insets both children from the border, and spacedBy puts a 12dp gap
        // between spinner and button.
        Row(
            modifier = Modifier.padding(16.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // No progress value is passed, so it spins with no end; title is never drawn and only
            // reaches accessibility services.
            CircularProgressIndicator(
                modifier = Modifier.size(24.dp).semantics { contentDescription = title },
                color = ThemeColors.accentColor,
                strokeWidth = 2.dp,
            )
            // Takes message and onDismiss as they are, so the card shows no separate message text.
            DialogButton(message, onDismiss)
        }
    }
}
