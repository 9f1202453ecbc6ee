package app.remote.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.PlanCatalog
import app.account.SessionPlanLimits
import app.privacy.PrivacyFilter
import app.privacy.PrivacyMode
import app.privacy.PrivacyOptions
import app.session.PrivacyScreenState
import app.privacy.PrivacyTexts
import app.ui.ThemeColors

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

@Composable
fun renderField(
    privacy: PrivacyScreenState,
    enabled: Boolean,
    onChange: (Boolean) -> Unit,
) {
    val locked = privacy.locked
    // The pending value wins over the committed one, so the switch shows the user's choice while
    // the change is still being applied.
    renderSwitchRow(
        PrivacyTexts.title.text(),
        privacy.pending ?: privacy.enabled,
        onChange,
        enabled && !locked,
    )
    // When the switch is locked, this notice explains why it ignores taps, even if the caller
    // passed enabled = true.
    if (locked) {
        Text(
            text = PrivacyTexts.lockedNotice.text(),
            modifier = Modifier
                .padding(start = SectionIndent, end = SectionPadding, bottom = 6.dp)
                .semantics { liveRegion = LiveRegionMode.Polite },
            color = ThemeColors.TextSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
    }
}

@Composable
fun renderControlPanel(
    visible: Boolean,
    title: String,
    subtitle: String,
    subtitleVisible: Boolean,
    statusVisible: Boolean,
    statusLevel: Int,
    indicatorVisible: Boolean,
    warningVisible: Boolean,
    statusText: LabelProvider?,
    power: RemotePowerUiState,
    privacyModeEnabled: Boolean,
    privacyMode: PrivacyMode,
    onPrivacyMode: (PrivacyMode) -> Unit,
    onPrivacyHelp: () -> Unit,
    blurEnabled: Boolean,
    onBlur: (Boolean) -> Unit,
    filterEnabled: Boolean,
    privacyFilter: PrivacyFilter,
    onPrivacyFilter: (PrivacyFilter) -> Unit,
    privacy: PrivacyScreenState,
    onPrivacyScreen: (Boolean) -> Unit,
    optionsEnabled: Boolean,
    onPrivacyOptions: (PrivacyOptions) -> Unit,
    privacyOptions: PrivacyOptions,
    canExit: Boolean,
    onMode: (String) -> Unit,
    onFps: (Int) -> Unit,
    onAutoKeyboard: (Boolean) -> Unit,
    quality: String,
    qualityNote: LabelProvider?,
    onQuality: (String) -> Unit,
    fps: Int?,
    planLimits: SessionPlanLimits?,
    premium: Boolean,
    quickReplies: QuickReplies,
    onReplySend: (String) -> Unit,
    onReplyEdit: (String) -> Unit,
    onReplyDelete: (String) -> Unit,
    onReplies: () -> Unit,
    onPower: (String) -> Unit,
    onPowerStatus: () -> Unit,
    onExit: () -> Unit,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onUpgrade: () -> Unit,
    recentHosts: List<String>,
    content: @Composable () -> Unit,
) {
    // The scrim's click handler reads the latest onDismiss without the clickable lambda needing to
    // be rebuilt when the callback changes.
    val currentOnDismiss by rememberUpdatedState(onDismiss)
    val landscape = isLandscape()
    Box(modifier.fillMaxSize()) {
        // The scrim and the panel animate on their own, so the scrim only fades while the panel
        // slides.
        AnimatedVisibility(
            visible = visible,
            enter = fadeIn(tween(180)),
            exit = fadeOut(tween(160)),
        ) {
            // Scrim behind the panel; tapping it closes the panel
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.4f))
                    .clickable { currentOnDismiss() },
            )
        }
        // The offset lambda returns the full height, so a 400px-tall panel starts 400px down, just
        // off the bottom edge.
        AnimatedVisibility(
            visible = visible,
            enter = slideInVertically(tween(220, easing = LinearOutSlowInEasing)) { it } + fadeIn(tween(140)),
            exit = slideOutVertically(tween(180)) { it } + fadeOut(tween(160)),
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
                // In landscape the panel takes 60% of the width and stays centred at the bottom.
                // The scroll keeps tall content reachable on short screens.
                Column(
                    Modifier
                        .fillMaxWidth(if (landscape) 0.6f else 1f)
                        .background(MaterialTheme.colorScheme.surface)
                        .verticalScroll(rememberScrollState()),
                ) {
                    Text(
                        text = title,
                        modifier = Modifier.padding(horizontal = SectionPadding, vertical = 12.dp),
                        fontSize = 18.sp,
                    )
                    // The order is fixed: status, then quality, then privacy, then the caller's
                    // extra content.
                    renderPhase(power, onPowerStatus)
                    renderOptionPicker(quality, true, qualityNote, onQuality, planLimits, premium, fps)
                    renderField(privacy, privacyModeEnabled, onPrivacyScreen)
                    content()
                }
            }
        }
    }
}

@Composable
fun renderOptionPicker(
    quality: String,
    enabled: Boolean,
    note: LabelProvider?,
    onChange: (String) -> Unit,
    limits: SessionPlanLimits?,
    premium: Boolean,
    fps: Int?,
) {
    var selected = quality
    if (limits != null) {
        // With plan limits, the label shows the fitted quality, not the requested one. Without
        // limits, the requested value is shown unchanged.
        selected = PlanCatalog.fitQuality(quality, 15, limits).first
    }
    val planNote = PlanCatalog.qualityNote(premium)
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = SectionPadding),
    ) {
        renderSection(Modifier.fillMaxWidth()) {
            Text(
                text = selected,
                color = if (enabled) ThemeColors.Accent else ThemeColors.TextSecondary,
                fontSize = 15.sp,
            )
        }
        // The plan note is only shown while some quality is unavailable
        val shownNote = planNote?.takeIf { QualityOptions.build(limits, false, false).any { !it.available } }
        // Notes appear in this order: plan note, 4K note, caller note. Null entries are dropped,
        // so an empty list draws nothing.
        val notes = listOfNotNull(shownNote, if (selected == "4k") QualityTexts.fourKNote else null, note)
        for (line in notes) {
            Text(
                text = line.label(),
                modifier = Modifier
                    .padding(bottom = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = ThemeColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}
