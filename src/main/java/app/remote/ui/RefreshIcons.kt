package app.remote.ui

import app.ui.ThemeColors

/** Tints of the refresh action: [idle] when it can be pressed, [busy] (dimmed) while loading or after an error. */
object RefreshIcons {
    val idle = ThemeColors.textPrimary
    val busy = ThemeColors.textPrimary.copy(alpha = 0.38f)
}
