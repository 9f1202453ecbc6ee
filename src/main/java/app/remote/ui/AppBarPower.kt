@file:JvmName("AppBarComponents")
@file:JvmMultifileClass

package app.remote.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import com.obdavan.remote.controller.R

// The power status row of AppBarComponents (from AppBarComponents.3.kt; RenderPhaseLambda is its restart lambda), which
// the remote screen's power menu shows, and the few names it reads that no file holds.

/** The row's side padding, its action's shape and its divider (Guess: the values; the first commit names them only). */
internal val SectionPadding = 16.dp
internal val ActionShape = RoundedCornerShape(8.dp)
internal val SectionDividerColor get() = ThemeColors.Border

/** The texts of a power outcome that the host did not report. */
object PowerStatusTexts {
    val unknownMessage: LabelProvider = ResourceString(R.string.h39_power_unknown)
    val checkStatusLabel: LabelProvider = ResourceString(R.string.h39_power_check_status)
}

/** A label read during composition, as AppBarComponents reads it. */
@Composable
internal fun LabelProvider.label(): String = labelAt(0)

@Composable
internal fun LabelProvider.text(): String = labelAt(0)

@Composable
fun renderPhase(
    status: RemotePowerUiState,
    onCheckStatus: () -> Unit,
) {
    val phase = status.phase
    // Any action other than "shutdown" takes the second string in each pair below.
    val shutdown = status.action == "shutdown"
    // Only the four listed phases give a label. Idle or any other phase makes this null, so the
    // early return draws nothing, not even the divider.
    val message: LabelProvider = when (phase) {
        "preparing", "sending" -> if (shutdown) ResourceString(2131690082) else ResourceString(2131690081)
        "unknown" -> status.message ?: PowerStatusTexts.unknownMessage
        "done" -> if (shutdown) ResourceString(2131690087) else ResourceString(2131690084)
        "error" -> status.message ?: ResourceString(2131690075)
        else -> null
    } ?: return
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = SectionPadding)
            .padding(top = 8.dp, bottom = 4.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Spinner while the power request is still in progress
            if (phase !in setOf("idle", "done", "error") && phase != "unknown") {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = ThemeColors.Accent,
                    strokeWidth = 1.5.dp,
                )
                Spacer(Modifier.width(8.dp))
            }
            // The weight lets long messages wrap beside the spinner. The polite live region makes
            // screen readers announce each phase change.
            Text(
                text = message.label(),
                modifier = Modifier
                    .weight(1f)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = if (phase == "error") ThemeColors.Error else ThemeColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // An unknown outcome gets a manual check action instead of a spinner. The 48dp minimum
        // keeps it a usable touch target.
        if (phase == "unknown") {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 48.dp)
                    .clip(ActionShape)
                    .clickable(role = Role.Button, onClick = onCheckStatus),
                contentAlignment = Alignment.CenterStart,
            ) {
                Text(
                    text = PowerStatusTexts.checkStatusLabel.text(),
                    color = ThemeColors.Accent,
                    fontSize = 15.sp,
                    lineHeight = 20.sp,
                )
            }
        }
    }
    HorizontalDivider(color = SectionDividerColor)
}

