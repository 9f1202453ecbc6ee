/*
 * Draws a drawer whose body depends on the page it was built for, then a status popup and an edge
 * handle positioned just past the drawer. The drawer width comes from the box's maximum width
 * minus the start safe-drawing inset, adjusted for font scale, and the popup and handle positions
 * are derived from that same width. The horizontal slide is read from drawerOffset, which the
 * popup and handle callbacks reset to zero or shift by drag deltas. Callbacks write drawerOpen,
 * currentPage, stateA, stateB and handleState so that the owning screen can react.
 */
package app.remote.ui

import android.content.Context
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import app.remote.media.CustomMediaActions
import app.remote.model.AppInfo
import app.remote.model.DisplayInfo
import app.remote.model.SettingsLabels
import app.remote.model.StreamConfig
import app.remote.model.SyncState
import app.remote.model.UpdateState
import app.remote.session.SessionInfo
import app.ui.ThemeColors.mutedText as TextMuted
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Side drawer of the remote screen, laid out inside a BoxWithConstraints.
 *
 * All values captured from the enclosing screen are passed in through the
 * constructor.
 */
internal class StreamScreenContent(
    private val page: ScreenPage,
    private val headerTitle: String,
    private val context: Context,
    private val isLoading: Boolean,
    private val isConnected: Boolean,
    private val permissions: Set<String>,
    private val streamState: StreamStatus,
    private val onRequest: (String) -> Unit,
    private val stateA: MutableState<Boolean>,
    private val stateB: MutableState<Boolean>,
    private val drawerOffset: MutableFloatState,
    private val isMainPage: Boolean,
    private val onBack: () -> Unit,
    private val hasSessionNotice: Boolean,
    private val onDismiss: () -> Unit,
    private val currentPage: MutableState<ScreenPage>,
    private val drawerOpen: MutableState<Boolean>,
    private val onRefresh: () -> Unit,
    private val title: String,
    private val isEnabled: Boolean,
    private val showBadge: Boolean,
    private val maxItems: Int,
    private val showHeader: Boolean,
    private val showFooter: Boolean,
    private val quality: UiText,
    private val onFpsSelect: (Int) -> Unit,
    private val onQualitySelect: (Int) -> Unit,
    private val onBitrateSelect: (Int) -> Unit,
    private val onResolutionSelect: () -> Unit,
    private val customLabel: String,
    private val customHint: UiText,
    private val onCustomChange: (Int) -> Unit,
    private val hasCustom: Boolean,
    private val config: StreamConfig,
    private val onItemClick: (Int) -> Unit,
    private val sessionInfo: SessionInfo,
    private val displayIndex: Int?,
    private val autoFit: Boolean,
    private val mediaPreset: MediaPreset,
    private val onCustomResolution: (Int) -> Unit,
    private val onCustomBitrate: (Int) -> Unit,
    private val onFitScreen: (Boolean) -> Unit,
    private val displays: List<DisplayInfo>,
    private val onRestart: (() -> Unit)?,
    private val update: UpdateState,
    private val onUpdateAction: (Int) -> Unit,
    private val syncEnabled: Boolean,
    private val syncState: SyncState,
    private val onSyncChange: (Boolean) -> Unit,
    private val optionEnabled: Boolean,
    private val onOptionToggle: (Boolean) -> Unit,
    private val secondOptionEnabled: Boolean,
    private val onSecondOptionToggle: (Boolean) -> Unit,
    private val appInfo: AppInfo,
    private val onDisplaySelect: (DisplayInfo, String) -> Unit,
    private val handleState: MutableState<Boolean>
) {
    // As an extension of the BoxWithConstraints scope, this reads maxWidth as the width the
    // enclosing box offers, so it must be called inside that box's content.
    @Composable
    operator fun BoxWithConstraintsScope.invoke() {
        // Font scale is used only to add 32 dp of drawer width once text is scaled to 1.3 or more.
        val fontScale = LocalDensity.current.fontScale
        // Start padding is resolved against the layout direction, so in right-to-left layouts it
        // is the right-side inset; all these values are plain dp numbers.
        val startInset = WindowInsets.safeDrawing.asPaddingValues()
            .calculateStartPadding(LocalLayoutDirection.current).value
        // The top inset is used only to place the popup below the unsafe area.
        val topInset = WindowInsets.safeDrawing.asPaddingValues().calculateTopPadding().value
        // This can be infinite when the box is horizontally unbounded, which is why every use
        // below checks isFinite first.
        val available = maxWidth.value - startInset
        // Drawer width: wider on large screens and with large text, never wider than most of the free space.
        val drawerWidth = if (available.isFinite() && available > 0f) {
            // Worked example with font scale 1.0: available 400 gives min(280, max(344, 240)) =
            // 280; available 300 gives min(280, max(244, 240)) = 244; available 200 gives min(280,
            // max(144, 172)) = 172, so on very narrow space the cap falls to 86 percent.
            min(
                (if (available >= 600f) 304f else 280f) +
                    (if (fontScale.isFinite() && fontScale >= 1.3f) 32f else 0f),
                max(available - 56f, min(240f, available * 0.86f))
            )
        } else {
            // With no usable width the drawer collapses to zero, and popupWidth and the handle
            // offset then also fall back to 0.
            0f
        }

        // Because the insets padding comes before width, the inner content gets drawerWidth and
        // the outer width is insets plus drawerWidth; popupX relies on this. The offset comes
        // first, so background, edge line and content all slide together.
        Column(
            modifier = Modifier
                .fillMaxHeight()
                .offset { IntOffset(drawerOffset.floatValue.roundToInt(), 0) }
                .background(DrawerBackground, RectangleShape)
                .drawBehind {
                    // Draws a vertical line down the drawer's end edge, spanning the full measured
                    // height.
                    drawLine(
                        Color(0x14FFFFFF),
                        Offset(size.width, 0f),
                        Offset(size.width, size.height)
                    )
                }
                .pointerInput(Unit) { detectTapGestures { } }
                .semantics {
                    // Marks the drawer as a pane for accessibility services; the content
                    // description is the enum constant's name, not a localized string.
                    paneTitle = headerTitle
                    contentDescription = page.name
                }
                .windowInsetsPadding(
                    WindowInsets.safeDrawing.only(WindowInsetsSides.Start + WindowInsetsSides.Vertical)
                )
                .width(drawerWidth.dp)
        ) {
            // The back callback switches to MAIN only from other pages, and the close callback
            // just hides the drawer.
            val showBack = page == ScreenPage.MAIN && isMainPage
            DrawerHeader(
                page,
                headerTitle,
                showBack,
                isLoading,
                { if (page != ScreenPage.MAIN) currentPage.value = ScreenPage.MAIN },
                { drawerOpen.value = false }
            )
            // The header divider and the status card sit outside the scrolling area, so they stay
            // fixed.
            HorizontalDivider(color = DividerColor)
            if (page == ScreenPage.MAIN) {
                StatusCard(streamState, onBack)
            }
            // Keyed on page, so each page change creates a fresh scroll state starting at the top
            // instead of carrying the previous page's position over.
            val scrollState = remember(page) { ScrollState(0) }
            // The weight gives the scrolling area whatever height is left after the header and
            // footer, which keeps the footer pinned at the bottom.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(scrollState)
                    .padding(bottom = 12.dp)
            ) {
                // The branches follow ScreenPage's declaration order by ordinal; reordering that
                // enum changes which body is shown, and any ordinal past 2 throws.
                when (page.ordinal) {
                    0 -> {
                        // The display list is passed only when there are at least two displays,
                        // otherwise null. The last lambda lets the settings switch the drawer to
                        // another page.
                        MediaSettings(
                            onRefresh,
                            title,
                            isEnabled,
                            showBadge,
                            maxItems,
                            showHeader,
                            showFooter,
                            quality,
                            onFpsSelect,
                            onQualitySelect,
                            onBitrateSelect,
                            onResolutionSelect,
                            customLabel,
                            customHint,
                            onCustomChange,
                            hasCustom,
                            config,
                            onItemClick,
                            sessionInfo,
                            displayIndex,
                            autoFit,
                            CustomMediaActions(mediaPreset, onCustomResolution, onCustomBitrate, onFitScreen),
                            if (displays.size > 1) displays else null,
                            { target: ScreenPage -> currentPage.value = target }
                        )
                    }
                    // The second page shows only the title text.
                    1 -> InfoText(title)
                    2 -> {
                        // With zero or one display, a single muted message is shown instead of a
                        // list.
                        if (displays.size < 2) {
                            Text(
                                stringResource(2131691039),
                                Modifier.padding(ContentPadding),
                                color = TextMuted
                            )
                        } else {
                            // Labels are numbered from one, so index 0 becomes 1, and the string
                            // resource chosen depends on whether the display is primary.
                            displays.forEachIndexed { index, display ->
                                val label = stringResource(
                                    if (display.isPrimary) 2131691037 else 2131691036,
                                    index + 1
                                )
                                // The active display is shown as checked, and inactive displays
                                // are highlighted only while isEnabled is true. Clicking passes
                                // the display together with its computed label.
                                DrawerItem(
                                    text = label,
                                    checked = display.isActive,
                                    highlighted = isEnabled && !display.isActive,
                                    onClick = { onDisplaySelect(display, label) }
                                )
                            }
                        }
                    }
                    else -> throw NoWhenBranchMatchedException()
                }
                if (page == ScreenPage.MAIN) {
                    // Copying the nullable property to a local lets the compiler smart-cast it to
                    // non-null for the call below.
                    val restart = onRestart
                    if (restart != null) {
                        SectionDivider()
                        DrawerItem(text = textResource(TextRes(2131689817)), onClick = restart)
                    }
                }
                // Extra rows on the main page, in order: an update card only when an update is
                // available, sync settings, two toggles and app info.
                if (page == ScreenPage.MAIN) {
                    SectionDivider()
                    if (update.available) {
                        UpdateCard(update, isEnabled, onUpdateAction)
                    }
                    SyncSettings(syncEnabled, syncState, onSyncChange)
                    ToggleRow(textResource(TextRes(2131690131)), optionEnabled, onOptionToggle)
                    ToggleRow(textResource(SettingsLabels.toggleLabel), secondOptionEnabled, onSecondOptionToggle)
                    AppInfoRow(appInfo, false, null)
                }
            }
            // The footer sits outside the scrolling column, so it stays visible whatever the
            // scroll position.
            if (page == ScreenPage.MAIN) {
                HorizontalDivider(color = DividerColor)
                DrawerFooter(hasSessionNotice, onDismiss)
            }
        }

        // The popup and handle positions use the full drawer width and ignore drawerOffset, so
        // they do not follow a partial drag.
        val popupX = startInset + drawerWidth
        val popupY = topInset + 52f
        // Keeps an 8 dp margin on each side inside narrow drawers: width 280 gives min(184, 264) =
        // 184, while width 172 gives 156.
        val popupWidth = if (drawerWidth.isFinite() && drawerWidth > 0f) min(184f, drawerWidth - 16f) else 0f
        // Prefers the text mapped from the reason; the raw message is used only when the state is
        // "idle", and in all other cases the message is null.
        val message = statusMessage(streamState.reason)
            ?: streamState.message.takeIf { streamState.state == "idle" }
        val lines = statusLines(permissions, streamState.state, message, false)
        // The first callback snaps the drawer back to offset 0, the second closes the drawer, and
        // the third closes it before passing on the requested action.
        StatusPopup(
            isLoading,
            isConnected,
            popupX.dp,
            popupY.dp,
            popupWidth.dp,
            { drawerOffset.floatValue = 0f },
            lines,
            { drawerOpen.value = false },
            { action: String ->
                drawerOpen.value = false
                // The drawer is closed first, so the request is handled with the drawer already
                // marked closed.
                onRequest(action)
            }
        )

        // This is the same quantity as available, computed again for the handle.
        val remaining = maxWidth.value - startInset
        // Keeps the handle inside both the drawer and the screen: width 280 with 400 remaining
        // gives min(272, 352) = 272; width 172 with 200 remaining gives 152; with 40 remaining the
        // result -8 is clamped to 0.
        val handleX = startInset + if (drawerWidth.isFinite() && remaining.isFinite() && remaining > 0f) {
            max(0f, min(drawerWidth - 8f, remaining - 48f))
        } else {
            0f
        }
        // Drag deltas add straight onto drawerOffset, so a positive delta moves the drawer toward
        // the right; the first callback snaps it back to 0.
        DrawerEdgeHandle(
            handleX.dp,
            popupX.dp,
            { drawerOffset.floatValue = 0f },
            { delta: Float -> drawerOffset.floatValue += delta },
            {
                // Sets stateA and clears handleState, leaving stateB unchanged.
                stateA.value = true
                handleState.value = false
            },
            {
                // Unlike the callback above, this one clears stateA and sets stateB, and both
                // callbacks clear handleState.
                stateA.value = false
                handleState.value = false
                stateB.value = true
            }
        )
    }
}
