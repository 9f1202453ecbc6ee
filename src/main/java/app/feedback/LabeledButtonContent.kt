/*
 * Draws a button's inner content in one of two styles, chosen by which constructor built it. One
 * style is a label that gains a small progress spinner in front when selected; the other is a
 * smaller serif label whose colour depends on selected.
 */
package app.feedback

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors

class LabeledButtonContent {
    val mode: Int
    val selected: Boolean
    val label: String

    /**
     * Argument order alone chooses the style: label first gives mode 1, the coloured serif text.
     */
    constructor(
        label: String,
        selected: Boolean,
    ) {
        mode = 1
        this.label = label
        this.selected = selected
    }

    /**
     * Selected first gives mode 0, where selected adds the spinner before the label.
     */
    constructor(
        selected: Boolean,
        label: String,
    ) {
        mode = 0
        this.selected = selected
        this.label = label
    }

    @Composable
    fun Content(scope: RowScope) {
        // Only the constructors set mode, so only 0 and 1 occur; anything but 0 takes the serif
        // branch.
        when (mode) {
            0 -> {
                if (selected) {
                    CircularProgressIndicator(Modifier.size(18.dp), color = ThemeColors.accentGreen, strokeWidth = 2.dp)
                    Spacer(Modifier.width(10.dp))
                }
                Text(label, fontSize = 16.sp)
            }

            else -> {
                val color =
                    if (selected) {
                        ThemeColors.foregroundLight
                    } else {
                        ThemeColors.accentGreen
                    }
                Text(label, color = color, fontSize = 14.sp, fontFamily = FontFamily.Serif)
            }
        }
    }
}
