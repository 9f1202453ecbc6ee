package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Alignment as _unused
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.remote.haptics.hapticSelectable
import app.remote.input.QuickReplies
import app.remote.session.SessionState
import app.remote.stream.StreamConfig
import app.remote.theme.AppColors

/** Color of the line between settings sections. */
val DividerColor: Color = Color(0x1FFFFFFF)

/** Clip shape of a switch row. */
val SwitchRowShape: RoundedCornerShape = RoundedCornerShape(12.dp)

/** Outer horizontal inset of a switch row. */
val SwitchRowInset = 8.dp

/** Clip shape of a selectable option. */
val OptionShape: RoundedCornerShape = RoundedCornerShape(10.dp)

/** Horizontal padding of section titles, dividers and rows. */
val HorizontalPadding = 16.dp

/** All settings, grouped into titled sections separated by dividers. */
@Composable
fun SettingsList(
    onOpenGestureGuide: () -> Unit,
    operationMode: String,
    operationModeExpanded: Boolean,
    gestureGuideEnabled: Boolean,
    frameRate: Int,
    frameRateExpanded: Boolean,
    videoQualityExpanded: Boolean,
    videoQuality: SettingValue,
    onOperationModeChange: (String) -> Unit,
    onFrameRateChange: (Int) -> Unit,
    onVideoQualityChange: (SettingValue) -> Unit,
    onEditQuickReplies: () -> Unit,
    soundLabel: String,
    soundMode: SettingValue,
    onSoundChange: (SettingValue) -> Unit,
    autoKeyboard: Boolean,
    streamConfig: StreamConfig,
    onAutoKeyboardChange: (Boolean) -> Unit,
    quickReplies: QuickReplies,
    selectedQuickReply: Int?,
    soundExpanded: Boolean,
    sessionState: SessionState,
    availableModes: List<*>,
    onExpandedChange: (SettingsItem) -> Unit,
) {
    // Only a device that reports itself ready is handed to the rows
    val device = (sessionState.device as DeviceInfo?)?.takeIf { it.isReady }
    // These groups fix the order of sections and the items within each section.
    listOf(
        SettingsGroup(ResourceText(2131690117), listOf(SettingsItem.OPERATION_MODE, SettingsItem.GESTURE_GUIDE)),
        SettingsGroup(ResourceText(2131690119), listOf(SettingsItem.FRAME_RATE, SettingsItem.VIDEO_QUALITY)),
        SettingsGroup(ResourceText(2131690113), listOf(SettingsItem.SOUND)),
        SettingsGroup(ResourceText(2131690124), listOf(SettingsItem.AUTO_KEYBOARD, SettingsItem.EDIT_QUICK_REPLIES)),
    ).forEachIndexed { index, group ->
        if (index > 0) {
            // A divider goes before every group except the first, so there is never one above the
            // first section or below the last.
            SettingsDivider()
        }
        SettingsSection(textOf(group.title)) {
            SettingsGroupItems(
                availableModes = availableModes,
                group = group,
                onExpandedChange = onExpandedChange,
                operationMode = operationMode,
                operationModeExpanded = operationModeExpanded,
                onOperationModeChange = onOperationModeChange,
                device = device,
                frameRateExpanded = frameRateExpanded,
                videoQualityExpanded = videoQualityExpanded,
                videoQuality = videoQuality,
                onFrameRateChange = onFrameRateChange,
                soundExpanded = soundExpanded,
                frameRate = frameRate,
                quickReplies = quickReplies,
                sessionState = sessionState,
                soundMode = soundMode,
                onSoundChange = onSoundChange,
                selectedQuickReply = selectedQuickReply,
                soundLabel = soundLabel,
                onOpenGestureGuide = onOpenGestureGuide,
                autoKeyboard = autoKeyboard,
                onAutoKeyboardChange = onAutoKeyboardChange,
                streamConfig = streamConfig,
                gestureGuideEnabled = gestureGuideEnabled,
                onVideoQualityChange = onVideoQualityChange,
                onEditQuickReplies = onEditQuickReplies,
            )
        }
    }
}

/** Thin line between two settings sections. */
@Composable
fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(start = HorizontalPadding, top = 6.dp, end = HorizontalPadding),
        color = DividerColor,
    )
}

/** Full-width column with a small heading above [content]. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(modifier = Modifier.fillMaxWidth()) {
        // The title is marked as a heading, so accessibility services can jump between sections.
        Text(
            text = title,
            modifier = Modifier
                .padding(start = HorizontalPadding, top = 10.dp, end = HorizontalPadding, bottom = 2.dp)
                .semantics { heading() },
            color = AppColors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        content()
    }
}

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

/** Full-width row with a label and a switch; the whole row toggles. */
@Composable
fun SettingsSwitchRow(
    text: String,
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    enabled: Boolean = true,
) {
    // Order matters here. The outer 8dp inset comes before clip and toggleable, so the press
    // highlight is inset from the screen edge. The inner padding of HorizontalPadding -
    // SwitchRowInset (16 - 8 = 8dp) then puts the text 16dp from the edge, in line with section
    // titles.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = SwitchRowInset)
            .heightIn(min = 48.dp)
            .clip(SwitchRowShape)
            .toggleable(
                value = checked,
                enabled = enabled,
                role = Role.Switch,
                onValueChange = onCheckedChange,
            )
            .padding(horizontal = HorizontalPadding - SwitchRowInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The label takes all the width the 12dp gap and the switch leave, so long text wraps
        // instead of pushing the switch off the row.
        Text(
            text = text,
            modifier = Modifier.weight(1F),
            color = if (enabled) AppColors.textPrimary else AppColors.textSecondary,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.width(12.dp))
        // With onCheckedChange null the switch takes no input of its own. The row's toggleable
        // handles every tap, so one tap toggles once and the row is the single node with
        // Role.Switch.
        Switch(
            checked = checked,
            onCheckedChange = null,
            enabled = enabled,
            colors = SwitchDefaults.colors(
                checkedThumbColor = AppColors.onAccent,
                checkedTrackColor = AppColors.accent,
                uncheckedTrackColor = AppColors.surface,
                uncheckedBorderColor = AppColors.textSecondary,
            ),
        )
    }
}

/** Pill-shaped row holding small buttons side by side. */
@Composable
fun PillRow(modifier: Modifier, content: @Composable RowScope.() -> Unit) {
    // The row is a traversal group, so accessibility services move through its buttons together
    // before leaving it.
    Row(
        modifier = modifier
            .drawBehind {
                // A corner radius of half the height gives fully round ends at any row height. It
                // is drawn behind the content at the measured size.
                drawRoundRect(color = DividerColor, cornerRadius = CornerRadius(size.height / 2))
            }
            .padding(horizontal = 3.dp)
            .semantics(mergeDescendants = false) { isTraversalGroup = true },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}
