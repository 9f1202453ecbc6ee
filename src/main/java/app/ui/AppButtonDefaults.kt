package app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp

/** The primary button's look (the referral page's confirm): accent fill, and an accent outline while enabled. */
object AppButtonDefaults {
    @Composable
    fun primaryColors(): ButtonColors = ButtonDefaults.buttonColors(
        containerColor = ThemeColors.accent,
        contentColor = ThemeColors.keyBarText,
        disabledContainerColor = ThemeColors.backgroundDark,
        disabledContentColor = ThemeColors.foregroundDark,
    )

    fun primaryBorder(enabled: Boolean): BorderStroke =
        BorderStroke(1.dp, if (enabled) ThemeColors.outlineActive else ThemeColors.outline)
}
