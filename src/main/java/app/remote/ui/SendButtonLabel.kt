/*
 * Picks the send button's label from the verification state and nowMs, resolves it to text and
 * draws it in red or green.
 */
package app.remote.ui

import com.obdavan.remote.controller.R
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

/** The send button's label (content of a RowScope button). */
@Suppress("UnusedReceiverParameter")
@Composable
internal fun RowScope.SendButtonLabel(
    state: LoginDeviceVerificationUiState,
    nowMs: Long,
    isReset: Boolean,
) {
    run {
        // Priority: while busy on the SEND step the busy text wins; otherwise a positive nowMs
        // fills the formatted string, e.g. 30 yields that string with 30, and zero or less falls
        // back to resourceTwentyOne.
        val res = if (state.busy && state.step == VerificationStep.SEND) {
            ResourceIds.resourceTwentyTwo
        } else if (nowMs > 0L) {
            if (nowMs > 0L) {
                ResourceString(R.string.message_cbc5fd60c8f0, listOf(nowMs))
            } else {
                ResourceIds.resourceThirteen
            }
        } else {
            ResourceIds.resourceTwentyOne
        }
        val label = resolveStringComposable(res)
        Text(
            text = label, color = if (isReset) {
                ThemeColors.accentRed
            } else {
                ThemeColors.accentGreen
            },
            fontSize = 13.sp,
        )
    }
}
