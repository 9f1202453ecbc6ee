@file:JvmName("CompatUtils")
@file:JvmMultifileClass

package app.util2

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.ui.AppAlertDialog
import app.ui.ThemeColors
import com.obdavan.remote.controller.R

/** Asks before the privacy consent is withdrawn: confirming runs [onConfirm], cancelling or leaving [onDismiss]. */
@Composable
fun WithdrawConfirmation(onConfirm: () -> Unit, onDismiss: () -> Unit) {
    AppAlertDialog(
        onDismissRequest = onDismiss,
        title = stringResource(R.string.dialog_content_lambda2_0474),
        confirmButton = { TextButton(onConfirm) { Text(stringResource(R.string.common_confirm_action), color = ThemeColors.Error) } },
        dismissButton = { TextButton(onDismiss) { Text(stringResource(android.R.string.cancel)) } },
        text = { Text(stringResource(R.string.h24_withdraw_message), color = ThemeColors.textSecondary, fontSize = 14.sp) },
    )
}
