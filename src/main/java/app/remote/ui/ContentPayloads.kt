package app.remote.ui

import androidx.compose.ui.graphics.Color
import app.ui.ThemeColors
import com.obdavan.remote.controller.R
import java.time.Instant

// The payloads of ContentLambda's blocks, each with only the members that its block reads.

/** What a delete confirmation names (ContentLambda kind 1: "删除“subject”？"). */
data class DialogDetails(val subject: String)

/** A button's label (ContentLambda kind 2); app.update.UpdateInfo is the update prompt's level, version and URL. */
data class UpdateInfo(val label: LabelProvider)

/** Whether a refresh is running (ContentLambda kind 3: a spinner while loading, else the action label). */
data class UiState(val loading: Boolean)

/** A plan button's title (ContentLambda kind 5). */
data class PlanButtonState(val title: LabelProvider)

/** One entry of an outline list (ContentLambda kind 10), drawn on one line. */
data class OutlineItem(val label: LabelProvider)

/** A notice of something that was removed, with its removal time if known (ContentLambda's last block). */
data class RemovalTimeNotice(val removedAt: Instant?)

/** The colours of the paywall's plan rows (ContentLambda kinds 6 and 7), from the app's palette. */
object PaywallColors {
    val title: Color = ThemeColors.textPrimary
    val subtitle: Color = ThemeColors.textSecondary
    val action: Color = ThemeColors.accent
}

/**
 * A host platform as the picker of ContentLambda kind 9 offers it, with its label's string resource (kind 8).
 * The entries follow PlatformType; only the Mac label has a resource so far (a Windows one is still to be written).
 */
enum class PlatformLabel(val labelRes: Int) {
    MAC(R.string.account_keys_mac);

    companion object {
        val all: List<PlatformLabel> get() = entries
    }
}
