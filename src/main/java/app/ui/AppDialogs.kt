package app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

/** Colours of the app's primary (accent-filled) button; disabled it turns to the muted surface. */
@Composable
fun primaryButtonColors(): ButtonColors = ButtonDefaults.buttonColors(
    containerColor = ThemeColors.accent,
    contentColor = ThemeColors.base,
    disabledContainerColor = ThemeColors.surface,
    disabledContentColor = ThemeColors.mutedText,
)

/** Outline of the primary button: the accent while enabled, the plain outline when not. */
fun primaryButtonBorder(enabled: Boolean): BorderStroke =
    BorderStroke(1.dp, if (enabled) ThemeColors.outlineActive else ThemeColors.outline)

/**
 * The app's alert dialog. While [dismissible] is false (a request is running) neither back nor a tap outside closes
 * it, and [onDismissRequest] is not called.
 */
@Composable
fun AppAlertDialog(
    onDismissRequest: () -> Unit,
    title: String,
    confirmButton: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    dismissButton: (@Composable () -> Unit)? = null,
    dismissible: Boolean = true,
    text: (@Composable () -> Unit)? = null,
) {
    AlertDialog(
        onDismissRequest = { if (dismissible) onDismissRequest() },
        confirmButton = confirmButton,
        modifier = modifier,
        dismissButton = dismissButton,
        title = { Text(title, color = ThemeColors.textPrimary, fontSize = 18.sp) },
        text = text,
        containerColor = ThemeColors.sheetBackground,
        properties = DialogProperties(dismissOnBackPress = dismissible, dismissOnClickOutside = dismissible),
    )
}

/** A short notice in a rounded dark pill; the caller places it and removes it after its delay. */
@Composable
fun AppToast(text: String) {
    Box(
        Modifier
            .widthIn(max = 360.dp)
            .background(ThemeColors.surface, RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 10.dp),
    ) {
        Text(text, color = ThemeColors.textPrimary, fontSize = 14.sp)
    }
}

/**
 * A dialog with a title row (title, then [icon], e.g. a close button), an optional [message], an optional [action]
 * under it, and the [content] below.
 */
@Composable
fun RemoteDialog(
    onDismissRequest: () -> Unit,
    title: String,
    icon: @Composable () -> Unit,
    message: String?,
    action: (@Composable () -> Unit)?,
    content: @Composable () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismissRequest,
        confirmButton = {},
        title = {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(title, Modifier.weight(1f), color = ThemeColors.textPrimary, fontSize = 18.sp)
                icon()
            }
        },
        text = {
            Column {
                if (message != null) Text(message, color = ThemeColors.textSecondary, fontSize = 14.sp)
                action?.invoke()
                Spacer(Modifier.height(8.dp))
                content()
            }
        },
        containerColor = ThemeColors.sheetBackground,
    )
}
