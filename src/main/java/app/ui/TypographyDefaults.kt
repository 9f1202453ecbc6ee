package app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.material3.ButtonColors
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Typography
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** The app's type scale, field colours and border (Kotlin form of TypographyDefaults.java). */
object TypographyDefaults {
    /**
     * The fifteen styles are positional. Each pair is (size, line height), and line height exceeds
     * size by 4 to 8, from 28/36 down to 11/16; the title styles are heavier.
     */
    @JvmField
    val typography: Typography = Typography(
        createTextStyle(28, 36, FontWeight.Normal), createTextStyle(26, 34, FontWeight.Normal),
        createTextStyle(24, 32, FontWeight.Normal), createTextStyle(24, 32, FontWeight.Normal),
        createTextStyle(22, 30, FontWeight.Normal), createTextStyle(20, 28, FontWeight.Normal),
        createTextStyle(20, 28, FontWeight.Medium), createTextStyle(16, 24, FontWeight.Medium),
        createTextStyle(14, 20, FontWeight.Medium), createTextStyle(16, 24, FontWeight.Normal),
        createTextStyle(14, 20, FontWeight.Normal), createTextStyle(12, 18, FontWeight.Normal),
        createTextStyle(14, 20, FontWeight.Normal), createTextStyle(12, 18, FontWeight.Normal),
        createTextStyle(11, 16, FontWeight.Normal),
    )

    /** The letter spacing is always 0. */
    @JvmStatic
    fun createTextStyle(size: Int, lineHeight: Int, weight: FontWeight): TextStyle =
        TextStyle(fontSize = size.sp, fontWeight = weight, fontFamily = FontFamily.Default, letterSpacing = 0.sp, lineHeight = lineHeight.sp)

    @Composable
    fun rememberFieldColors(): ButtonColors = ButtonDefaults.buttonColors(
        ThemeColors.backgroundLight, ThemeColors.accentRed, ThemeColors.backgroundDark, ThemeColors.accentGreen,
    )

    /** true selects keyBarBorder, false foregroundDark. The width is 1 either way. */
    @JvmStatic
    fun borderStroke(highlighted: Boolean): BorderStroke =
        BorderStroke(1.dp, if (highlighted) ThemeColors.keyBarBorder else ThemeColors.foregroundDark)
}
