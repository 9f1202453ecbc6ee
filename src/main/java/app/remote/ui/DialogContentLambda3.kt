/*
 * Renders one of two dialog bodies, chosen by a private variant tag. The public constructors set
 * the tag, so variant 0 always comes with a DeviceVerificationUiState and variant 1 with a
 * PreparePowerUiState. Content() casts payload back to the matching type. The long field does two
 * jobs: it is a count for the verification text and a color value for the power dialog.
 */
package app.remote.ui

import app.power.PreparePowerPhase
import app.power.PreparePowerUiState
import app.remote.ui.ResourceString as StringRes
import app.remote.ui.resolveStringComposable as stringRes
import app.ui.ThemeColors
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class DialogContentLambda3 private constructor(
    private val variant: Int,
    private val amount: Long,
    private val payload: Any,
) {
    constructor(amount: Long, state: DeviceVerificationUiState) : this(0, amount, state)

    // For the power dialog, the long carries the text color.
    constructor(state: PreparePowerUiState, color: Long) : this(1, color, state)

    @Composable
    fun Content() {
        when (variant) {
            0 -> {
                run {
                    // A positive amount picks the formatted string with amount as its only
                    // argument; otherwise a fixed resource is used. The text is ansiRed when the
                    // state is busy or amount is non-zero, negative values included, and
                    // ansiBright otherwise.
                    Text(
                        text = if (amount > 0L) StringRes(2131690280, listOf(amount)).stringRes() else ResourceIds.resourceTwentyOne.stringRes(),
                        color = if ((payload as DeviceVerificationUiState).busy || amount != 0L) ThemeColors.ansiRed else ThemeColors.ansiBright,
                        fontSize = 13.sp,
                    )
                }
            }

            else -> {
                // Every tag other than 0 reaches this branch, and the cast holds only because the
                // second constructor is the one that sets such a tag.
                run {
                    val state = payload as PreparePowerUiState
                    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Only some phases render content. The else branch shows state.message
                        // when it is non-null and leaves the column empty otherwise.
                        when (state.phase) {
                            PreparePowerPhase.TARGET_POWER_RECEIVED ->
                                SectionHeader(
                                    StringRes(2131689879).stringRes()
                                )

                            // These three phases share one heading.
                            PreparePowerPhase.TARGET_READY,
                            PreparePowerPhase.TARGET_COMMAND_SENT,
                            PreparePowerPhase.TARGET_COMMAND_FALLBACK, ->
                                SectionHeader(
                                    StringRes(2131690080).stringRes()
                                )

                            // The rejection text uses one string when action is "restart" and
                            // another for any other action. Color(ULong) reads the long's bits as
                            // Compose's packed color value, not as a 0xAARRGGBB number.
                            PreparePowerPhase.TARGET_AGENT_REJECTED ->
                                Text(
                                    text =
                                        StringRes(
                                            if (state.action == "restart") 2131690084 else 2131690087,
                                        ).stringRes(),
                                    color = Color(amount.toULong()),
                                    fontSize = 15.sp,
                                )

                            else ->
                                state.message?.let {
                                    Caption(
                                        text = it.resolve(),
                                    )
                                }
                        }
                    }
                }
            }
        }
    }
}

/** The power dialog's heading for a host-side phase. */
@Composable
private fun SectionHeader(text: String) = Text(text = text, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)

/** The power dialog's message line. */
@Composable
private fun Caption(text: String) = Text(text = text, fontSize = 13.sp)
