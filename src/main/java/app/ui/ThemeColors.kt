package app.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color

/**
 * The app's dark palette. The first group holds the values of ThemeColors.java (its Kotlin form);
 * the names after it are the ones the screens read, each pointed at a palette value.
 */
object ThemeColors {
    // cursorColor, selectionColor and accentTeal are built from the same literal, so they are equal.
    val cursorColor = Color(0xFF0C0C0C)
    val selectionColor = Color(0xFF0C0C0C)
    val backgroundDark = Color(0xFF161616)
    val backgroundLight = Color(0xFF1E1E1E)
    val foregroundDark = Color(0xFF2E2E2E)
    val foregroundLight = Color(0xFFF2F2F2)
    val accentBlue = Color(0xFFA3A3A3)
    val accentGreen = Color(0xFF8A8A8A)
    // accentRed and toolbarBackground share one literal and are separate values.
    val accentRed = Color(0xFF58D39A)
    val accentYellow = Color(0xFF3CB880)
    val accentTeal = Color(0xFF0C0C0C)
    val accentPurple = Color(0xFF262626)
    // baseAccent is also terminalBackground; keyBarBackground, ansiMagenta and ansiCyan apply
    // alphas 0.08, 0.13 and 0.1 to it.
    private val baseAccent = Color.Black
    // baseLight feeds toolbarBorder at 0.32, terminalForeground at 0.85 and ansiBlue at 0.3.
    private val baseLight = Color.White
    val keyBarBackground = baseAccent.copy(alpha = 0.08f)
    val keyBarText = Color(0xFF1C1C1C)
    val keyBarBorder = Color(0xFF3A7A5C)
    val keyBarHighlight = Color(0xFFF08F82)
    val keyBarPressed = Color(0xFF7A3F38)
    val keyBarDisabled = Color(0xFFD9BB7A)
    val toolbarBackground = Color(0xFF58D39A)
    // The 0.93 alpha applies to a color built from a literal, not to a shared base value.
    val toolbarText = Color(0xFF141414).copy(alpha = 0.93f)
    val toolbarBorder = baseLight.copy(alpha = 0.32f)
    val terminalBackground = baseAccent
    val terminalForeground = baseLight.copy(alpha = 0.85f)
    val ansiRed = Color(0xFF929292)
    val ansiGreen = Color(0xFFD9D9D9)
    val ansiYellow = Color(0xFFAAAAAA)
    val ansiBlue = baseLight.copy(alpha = 0.3f)
    val ansiMagenta = baseAccent.copy(alpha = 0.13f)
    val ansiCyan = baseAccent.copy(alpha = 0.1f)
    val ansiWhite = Color(0xFF92CFA4)
    val ansiGray = Color(0xFFDCF6E6)
    val ansiBright = Color(0xFFF9D97B)

    /** Color scheme assembled from the palette above; the slots it leaves open keep the dark defaults. */
    @JvmField
    val terminalTextStyle: ColorScheme = darkColorScheme(
        primary = accentRed, onPrimary = accentTeal, primaryContainer = accentPurple, onPrimaryContainer = accentYellow,
        secondary = accentRed, onSecondary = accentTeal, secondaryContainer = accentPurple, onSecondaryContainer = foregroundLight,
        tertiary = accentRed, onTertiary = accentTeal,
        background = cursorColor, onBackground = foregroundLight, surface = backgroundDark, onSurface = foregroundLight,
        surfaceVariant = backgroundLight, onSurfaceVariant = accentBlue,
        error = keyBarHighlight, onError = accentTeal, outline = foregroundDark, outlineVariant = foregroundDark,
        surfaceContainerHigh = backgroundDark, surfaceContainerHighest = backgroundLight, surfaceContainerLow = backgroundLight,
    )

    @JvmField
    val COLOR_SCHEME: ColorScheme = terminalTextStyle

    // Java callers read these as packed ARGB longs.
    const val WARNING_STRONG: Long = 0xFFD9BB7A
    const val WARNING_BLOCK: Long = 0xFF7A3F38
    const val INFO_STRONG: Long = 0xFF58D39A

    // Names the screens use.
    val accent = accentRed
    @get:JvmName("getAccentAlias")
    val Accent = accent
    @get:JvmName("getAccentBlueAlias")
    val AccentBlue = accentBlue
    val accentColor = accent
    val highlight = accent
    val mark = accent
    val emphasis = accent
    val statusText = accent
    val outlineActive = accent
    val SelectedBorder = accent
    val keyBarTextSelected = accent
    val textPrimary = foregroundLight
    @get:JvmName("getTextPrimaryAlias")
    val TextPrimary = textPrimary
    val terminalText = foregroundLight
    val valueText = foregroundLight
    val iconFill = foregroundLight
    val checkIcon = foregroundLight
    val closeIcon = foregroundLight
    val backIcon = foregroundLight
    val cornerColor = foregroundLight
    val textSecondary = ansiRed
    @get:JvmName("getTextSecondaryAlias")
    val TextSecondary = textSecondary
    val secondaryText = textSecondary
    val mutedText = textSecondary
    val foregroundMuted = textSecondary
    val labelText = textSecondary
    val keyBarHint = textSecondary
    val keyBarTextDisabled = textSecondary
    val background = backgroundDark
    val base = cursorColor
    val sheetBackground = backgroundDark
    val surface = backgroundLight
    @get:JvmName("getSurfaceAlias")
    val Surface = surface
    val surfaceColor = surface
    val cardBackground = surface
    val panel = surface
    val fieldBackground = surface
    val iconBackground = surface
    // Light keys, so that the keyboard's dark key text (keyBarText) reads on them.
    val keyBarKey = foregroundLight
    val outline = foregroundDark
    val Border = outline
    val borderColor = outline
    val borderSubtle = outline
    val statusBorder = outline
    val padBorder = outline
    val iconOutline = outline
    val keyBarKeyOutline = outline
    val Error = keyBarHighlight
    val Warning = keyBarDisabled
    val Overlay = Color.Black.copy(alpha = 0.6f)
    val Pressed = Color.White.copy(alpha = 0.08f)
    val keyBarPressedOverlay = Pressed
}
