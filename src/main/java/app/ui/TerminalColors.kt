package app.ui

import androidx.compose.ui.graphics.Color

/** Colours of the controls drawn over the terminal text (the jump-to-bottom button of ThumbnailGridContent). */
internal object TerminalColors {
    /** A guess: the key bar's translucent fill, so the button stays readable over terminal text. */
    val buttonBackground: Color = ThemeColors.keyBarBackground

    /** A guess: the key bar's border colour. */
    val buttonBorder: Color = ThemeColors.keyBarBorder

    /** Cell under the terminal cursor: the terminal's colours swapped. */
    val cursorBackground: Color = ThemeColors.terminalForeground
    val cursorForeground: Color = ThemeColors.terminalBackground
}
