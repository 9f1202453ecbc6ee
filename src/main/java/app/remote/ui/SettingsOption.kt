package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.haptics.hapticSelectable
import app.remote.theme.AppColors

// Moved unchanged out of ActionButton.kt, so the option cell builds on its own.
/** Clip shape of a selectable option. */
val OptionShape: RoundedCornerShape = RoundedCornerShape(10.dp)

/** Selectable option cell; takes an equal share of the row's width. */
@Composable
fun RowScope.SettingsOption(
    label: String,
    selected: Boolean,
    enabled: Boolean,
    semanticsLabel: String?,
    subtitle: String? = null,
    multiline: Boolean = false,
    onClick: () -> Unit,
) {
    // The same source is passed to hapticSelectable and read for the pressed state, so the pressed
    // background follows real touches on this cell.
    val interactionSource = remember { MutableInteractionSource() }
    val pressed by interactionSource.collectIsPressedAsState()
    // A disabled option is dimmed to 45% alpha whether it is selected or not.
    val textColor = (if (selected) AppColors.accent else AppColors.textPrimary)
        .copy(alpha = if (enabled) 1.0F else 0.45F)
    // Clicking an option that is already selected does nothing, so onClick only fires on a change
    // of selection. The lambda is rebuilt whenever onClick or selected changes, so it never reads
    // a stale value.
    val onSelect = remember(onClick, selected) { { if (!selected) onClick() } }
    // With no semanticsLabel, no content description is added here.
    val descriptionModifier = if (semanticsLabel != null) {
        Modifier.semantics(mergeDescendants = false) { contentDescription = semanticsLabel }
    } else {
        Modifier
    }
    // Modifier order matters here. The selectable area comes before the 7dp vertical padding, so
    // the whole cell of at least 48dp responds to touch. Clip and background come after that
    // padding, so the highlight is drawn 7dp inside the cell.
    Box(
        modifier = Modifier
            .weight(1F)
            .heightIn(min = 48.dp)
            .hapticSelectable(
                selected = selected,
                interactionSource = interactionSource,
                enabled = enabled,
                role = Role.RadioButton,
                onClick = onSelect,
            )
            .then(descriptionModifier)
            .padding(vertical = 7.dp)
            .clip(OptionShape)
            .background(
                if (selected) {
                    // The selected state takes precedence over the pressed state.
                    AppColors.selectedBackground
                } else if (pressed) {
                    AppColors.pressedBackground
                } else {
                    Color.Transparent
                },
            )
            .padding(horizontal = if (multiline) 2.dp else 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            if (multiline) {
                // Each '\n'-separated part of the label becomes its own line. A label without '\n'
                // gives one line, and an empty label gives one empty line.
                for (line in label.split('\n')) {
                    OptionLine(line, textColor, if (selected) FontWeight.Medium else FontWeight.Normal)
                }
            } else {
                Text(
                    text = label,
                    color = textColor,
                    fontSize = 13.sp,
                    fontWeight = if (selected) FontWeight.Medium else FontWeight.Normal,
                    textAlign = TextAlign.Center,
                    lineHeight = 18.sp,
                )
            }
            // The subtitle is cut to a single line and uses the same colors and dimming as the
            // label.
            if (subtitle != null) {
                Text(
                    text = subtitle,
                    color = (if (selected) AppColors.accent else AppColors.textSecondary)
                        .copy(alpha = if (enabled) 1.0F else 0.45F),
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                    lineHeight = 14.sp,
                    maxLines = 1,
                )
            }
        }
    }
}

/** One line of a multiline option label, in the cell's text style (13 sp, centred, 18 sp line height). */
@Composable
internal fun OptionLine(text: String, color: Color, fontWeight: FontWeight) {
    Text(
        text = text,
        color = color,
        fontSize = 13.sp,
        fontWeight = fontWeight,
        textAlign = TextAlign.Center,
        lineHeight = 18.sp,
    )
}
