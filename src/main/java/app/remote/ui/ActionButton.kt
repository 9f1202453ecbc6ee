/*
 * Builds the Compose pieces of a remote-control screen: grids of plan options, a draggable slider
 * handle, a top bar, a floating touchpad, and settings rows, sections and sheets. The ActionButton
 * object holds shared shapes, colors and spacing that its composables read directly, so changing
 * one of those fields restyles every caller. Option grids start in renderTitledOption or
 * renderSelectionRow and go through renderGroupedSections, which splits the options into rows and
 * sends each tap either to a disabled-option handler or to a value callback. Every touch area of
 * the touchpad uses touchInput, which turns one pointer gesture into down, move, wheel, up or
 * cancel calls. Those callbacks are read through State holders, so a new lambda is used without
 * restarting the gesture loop.
 */
package app.remote.ui

import actions.RowActions
import android.view.HapticFeedbackConstants
import android.view.View
import android.widget.Toast
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.isTraversalGroup
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.account.SessionPlanLimits
import app.remote.haptics.hapticSelectable
import app.remote.input.QuickReplies
import app.remote.session.SessionState
import app.remote.stream.StreamConfig
import app.remote.theme.AppColors
import app.session.QualityPolicies
import app.ui.ThemeColors
import kotlin.math.roundToInt
import notices.Notices
import palette.AppColors
import support.SupportStatus
import support.SupportTexts
import theme.AppColors
import theme.RemoteColors

/**
 * Holds the style values and composables for the screen. Its fields are plain values that each
 * composable reads at composition time.
 */
object ActionButton {
    val accentColor = AppColors.accent
    /**
     * The option whose value equals the highlighted id gets dividerColor (10% white) in
     * renderGroupedSections, and every other option gets the fainter overlayColor (8% white), so
     * the two alphas must stay apart for the highlight to show.
     */
    val dividerColor = Color.White.copy(alpha = 0.1f)
    val overlayColor = Color.White.copy(alpha = 0.08f)
    val smallShape = RoundedCornerShape(8.dp)
    val itemSpacing = 8.dp
    val cardShape = RoundedCornerShape(8.dp)
    val horizontalPadding = 16.dp
    val contentPadding = 16.dp
    val mediumShape = RoundedCornerShape(12.dp)
    /**
     * The curve's control points (0.05, 0.7) and (0.1, 1.0) make it rise steeply at first and
     * settle slowly toward the end.
     */
    val emphasizedEasing = CubicBezierEasing(0.05f, 0.7f, 0.1f, 1.0f)
    /**
     * Here 50 is a percentage of the shorter side, so both ends are fully rounded whatever the
     * height.
     */
    val pillShape = RoundedCornerShape(50)
    /**
     * Static composition locals recompose the whole provided subtree when their value changes,
     * rather than tracking individual reads. Outside any provider, the default is false.
     */
    val LocalPrimaryState = staticCompositionLocalOf { false }
    val LocalSecondaryState = staticCompositionLocalOf { false }
    val chipShape = RoundedCornerShape(9.dp)
    val iconSize = 58.dp

    /**
     * Multiplies both sides by the same factor. For example, scale 2 with 10 by 5 gives a Size of
     * 20 by 10.
     */
    fun scaleSize(scale: Float, width: Float, height: Float) = Size(width * scale, height * scale)

    /**
     * Draws the section's options as a grid, then an optional notice, the section note, a progress
     * line and a highlighted message, in that order. hasChevron is true here, so each grid row is
     * sized through showHeaderList. isSelected becomes the grid's click-enabled flag, isEnabled
     * turns on the progress line, and content receives the value of a tapped option that is not
     * disabled.
     */
    @Composable
    fun renderTitledOption(
        section: DialogRow,
        isSelected: Boolean,
        isEnabled: Boolean,
        animatedColor: ActionItem?,
        content: (Int) -> Unit,
        showChevron: Boolean
    ) {
        val context = LocalContext.current
        Column(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
            // Keyed on showChevron and context, so the handler keeps the same identity across
            // recompositions until one of them changes. A disabled option produces a short toast
            // of its value only while showChevron is true; otherwise the tap does nothing.
            val onDisabledClick = remember(showChevron, context) {
                { option: PlanOption ->
                    if (showChevron && option.disabled) {
                        Toast.makeText(context, option.value.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
            }
            // selectedId is compared with each option's value by equality, so only the matching
            // option is drawn with the highlight color. A null id matches no option.
            renderGroupedSections(
                section.options,
                section.selectedId,
                isSelected,
                onDisabledClick,
                hasChevron = true,
                mainContent = content
            )

            // The notice is only shown while an enabled option has a value of at most 60.
            val notice = Notices.noticeFor(showChevron)
                ?.takeIf { section.options.any { !it.disabled && it.value <= 60 } }
            if (notice != null) {
                Text(
                    stringOf(notice),
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = AppColors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
            section.note?.let {
                Text(
                    it.labelAt(0),
                    modifier = Modifier.padding(top = 2.dp, bottom = 6.dp),
                    color = AppColors.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
            // The loading text sits in a polite live region, so screen readers announce it when it
            // appears without cutting off current speech.
            if (isEnabled) {
                Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(14.dp),
                        color = AppColors.progress,
                        strokeWidth = 1.5.dp
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        stringOf(TextRes(2131689876)),
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = AppColors.muted,
                        fontSize = 13.sp,
                        lineHeight = 18.sp
                    )
                }
            }
            // The first label of the item is shown in the highlight color and announced politely
            // when it appears or changes.
            if (animatedColor != null) {
                Text(
                    animatedColor.labelAt(0),
                    modifier = Modifier.padding(bottom = 6.dp).semantics { liveRegion = LiveRegionMode.Polite },
                    color = AppColors.highlight,
                    fontSize = 13.sp,
                    lineHeight = 18.sp
                )
            }
        }
    }

    /**
     * Renders the primary options and, when there are any, the secondary options as two grids that
     * share the same highlight id (lastItem) and the same value callback (onChange). The notice
     * and the highlighted item follow inside the padded box. The auto-toggle checkbox and the
     * footer are placed outside that box, after it.
     */
    @Composable
    fun renderSelectionRow(
        section: DialogRow,
        isSelected: Boolean,
        item: ActionItem?,
        onChange: (Int) -> Unit,
        lastItem: Int?,
        onSelectionPreview: Boolean,
        actions: RowActions
    ) {
        val context = LocalContext.current
        // The notice is only shown while at least one option is enabled.
        val notice = Notices.noticeFor(onSelectionPreview)?.takeIf {
            section.primaryOptions.any { !it.disabled } || section.secondaryOptions.any { !it.disabled }
        }
        BoxWithConstraints(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
            Column {
                // A disabled option produces a toast of its value only while onSelectionPreview is
                // true; otherwise the tap does nothing. Enabled options never reach this handler.
                val onDisabledClick = { option: PlanOption ->
                    if (onSelectionPreview && option.disabled) {
                        Toast.makeText(context, option.value.toString(), Toast.LENGTH_SHORT).show()
                    }
                }
                renderGroupedSections(section.primaryOptions, lastItem, isSelected, onDisabledClick, mainContent = onChange)
                // An empty secondary list adds neither a grid nor the 8dp gap, so no stray spacing
                // is left below the primary grid.
                if (section.secondaryOptions.isNotEmpty()) {
                    Spacer(Modifier.height(itemSpacing))
                    renderGroupedSections(section.secondaryOptions, lastItem, isSelected, onDisabledClick, mainContent = onChange)
                }
                notice?.let {
                    Text(stringOf(it), color = AppColors.muted, fontSize = 13.sp, lineHeight = 18.sp)
                }
                item?.let {
                    Text(it.labelAt(0), color = AppColors.highlight, fontSize = 13.sp, lineHeight = 18.sp)
                }
            }
        }
        // The section's autoToggle value is the checked state. isSelected is passed as the
        // checkbox's fourth argument, the same flag that enables clicks on the grids above.
        section.autoToggle?.let {
            CheckboxItem(stringOf(SharedTexts.toggleLabel), it, actions.onToggle, isSelected)
        }
        // The footer lies outside the padded box, so it sets horizontalPadding on both sides
        // itself to line up with the grids.
        section.footer?.let {
            Text(
                it.labelAt(0),
                modifier = Modifier.padding(start = horizontalPadding, top = 2.dp, end = horizontalPadding, bottom = 6.dp),
                color = AppColors.muted,
                fontSize = 13.sp,
                lineHeight = 18.sp
            )
        }
    }

    /**
     * Marked as a heading, so accessibility services can jump between section titles.
     */
    @Composable
    fun renderLabel(title: ActionItem) {
        Text(
            title.labelAt(0),
            modifier = Modifier.padding(top = 6.dp, bottom = 2.dp).semantics { heading() },
            color = AppColors.muted,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
    }

    /**
     * Splits the options into rows of reduceMotion items each. With the default of 6, 14 options
     * give rows of 6, 6 and 2, with a 4dp gap between rows. Every box in a row has weight 1, so
     * the two boxes of a short last row each take half the width. reduceMotion must be positive,
     * because chunked throws for zero or less. An empty list draws nothing.
     */
    @Composable
    fun renderGroupedSections(
        section: List<PlanOption>,
        isExpanded: Any?,
        showExpansionBadge: Boolean,
        content: (PlanOption) -> Unit,
        reduceMotion: Int = 6,
        containIndication: Boolean = false,
        hasChevron: Boolean = false,
        mainContent: (Int) -> Unit
    ) {
        val target = section.chunked(reduceMotion)
        target.forEachIndexed { index, row ->
            if (index > 0) {
                Spacer(Modifier.height(itemSpacing / 2))
            }
            // Without containIndication, an option that has a detail gets "label\ndetail" and up
            // to two lines. With containIndication, only the label is used, on a single line.
            val labels = row.map { option ->
                if (containIndication) {
                    option.label.labelAt(0)
                } else {
                    option.detail?.let { "${option.label.labelAt(0)}\n${it.labelAt(0)}" }
                        ?: option.label.labelAt(0)
                }
            }
            // Kept as a lambda so the same row can either be handed to showHeaderList or emitted
            // directly.
            val rowContent: @Composable () -> Unit = {
                Row(horizontalArrangement = Arrangement.spacedBy(itemSpacing / 2)) {
                    row.forEachIndexed { position, option ->
                        Box(
                            Modifier
                                .weight(1f)
                                .clip(smallShape)
                                .background(if (option.value == isExpanded) dividerColor else overlayColor)
                                .clickable(enabled = showExpansionBadge) {
                                    // Clicks are enabled only while showExpansionBadge is true. A
                                    // disabled option stays clickable so its handler can give
                                    // feedback, and only enabled options pass their value to
                                    // mainContent.
                                    if (option.disabled) content(option) else mainContent(option.value)
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            Text(labels[position], maxLines = if (containIndication) 1 else 2)
                        }
                    }
                }
            }

            if (hasChevron) {
                // Only the first line of every label is used to size the row.
                showHeaderList(labels.map { it.substringBefore('\n') }, row.size, rowContent)
            } else {
                // Without a chevron the row is emitted as it is, with no separate sizing step.
                rowContent()
            }
        }
    }

    /**
     * Shows the text beside a Switch whose changes go to contentColor with the new checked state.
     * Only the switch responds to taps, not the text.
     */
    @Composable
    fun renderTextSection(section: String, animate: Boolean, contentColor: (Boolean) -> Unit) {
        val context = LocalContext.current
        BoxWithContent(Modifier.fillMaxWidth().padding(horizontal = horizontalPadding)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(section, modifier = Modifier.weight(1f))
                Switch(checked = animate, onCheckedChange = contentColor)
            }
        }
    }

    // ---- from ActionButton.3.kt ----
    // Selectable item, slider handle, top app bar, title text and labeled button
    // composables, along with the shared style fields they read.
    // ActionButton.3: cardShape is declared above
    val startPadding: Dp
    /**
     * Used as the shape of the visible bar inside SliderTrack's handle.
     */
    val borderShape: RoundedCornerShape

    // The item is dimmed and not clickable while [selected] is false.
    @Composable
    fun SelectableItem(
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        // The same interaction source feeds both the clickable and the pressed-state collection,
        // so the pressed background follows real presses. With indication null, that background is
        // the only press feedback.
        val interactionSource = remember { MutableInteractionSource() }
        val pressed by interactionSource.collectIsPressedAsState()
        // The text is drawn at full opacity while selected and at 0.45 alpha otherwise.
        val textColor = RemoteColors.itemText.copy(alpha = if (selected) 1f else 0.45f)
        val shape = cardShape

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .clip(shape)
                .background(RemoteColors.itemBackground)
                .then(if (pressed) Modifier.background(RemoteColors.itemPressed) else Modifier)
                .border(
                    width = 1.dp,
                    color = if (selected) RemoteColors.borderActive else RemoteColors.borderInactive,
                    shape = shape,
                )
                .clickable(
                    interactionSource = interactionSource,
                    indication = null,
                    enabled = selected,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = 12.dp),
            horizontalArrangement = (Arrangement.Center),
            verticalAlignment = (Alignment.CenterVertically),
        ) {
            // The weight uses fill = false, so a long label may shrink to the space left after
            // padding while a short one keeps its own width and stays centered.
            Text(
                text = TextResources.resolve(RemotePageTexts.allLabel),
                modifier = Modifier.weight(1.0F, fill = false),
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                textAlign = (TextAlign.Center),
                lineHeight = 18.sp,
            )
        }
    }

    /**
     * Gives the item a 60dp minimum height and centers it, with startPadding on both sides and 6dp
     * above and below.
     */
    @Composable
    fun SelectableItemContainer(
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = startPadding, vertical = 6.dp),
            contentAlignment = (Alignment.Center),
        ) {
            SelectableItem(selected = selected, onClick = onClick)
        }
    }

    /**
     * Positions a draggable handle by horizontal offset and reports each new position through
     * onValueChange. chapterMax() supplies the current position and chapterMin is the lower bound.
     * The lambda form of offset reads chapterMax() during placement, so the whole track shifts by
     * (chapterMax() - paddedSliderValue) dp.
     */
    @Composable
    fun SliderTrack(
        paddedSliderValue: Float,
        chapterMin: Float,
        chapterMax: () -> Float,
        onValueChange: (Float) -> Unit,
        onValueChangeFinished: () -> Unit,
        onDragStart: () -> Unit,
    ) {
        val context = LocalContext.current
        val isLtr = LocalLayoutDirection.current == LayoutDirection.Ltr
        // The gesture coroutine starts only when its keys change. These updated states let it read
        // the latest bound and callbacks without restarting in the middle of a drag.
        val currentChapterMin by rememberUpdatedState(chapterMin)
        val currentChapterMax by rememberUpdatedState(chapterMax)
        val currentOnValueChange by rememberUpdatedState(onValueChange)
        val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)
        val currentOnDragStart by rememberUpdatedState(onDragStart)
        // Stays null until the handle is first laid out. Drag events are ignored while it is null
        // or detached.
        var layoutCoordinates by remember { mutableStateOf<LayoutCoordinates?>(null) }
        var dragging by remember { mutableStateOf(false) }

        Box(
            modifier = Modifier
                .fillMaxHeight()
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Vertical))
                .offset { IntOffset((currentChapterMax() - paddedSliderValue).dp.roundToPx(), 0) },
            contentAlignment = (Alignment.CenterStart),
        ) {
            // Touch area of the handle; drags report the new value through onValueChange.
            Box(
                modifier = Modifier
                    .size(48.dp, 56.dp)
                    .onGloballyPositioned { layoutCoordinates = it }
                    .pointerInput(isLtr, chapterMin.dp) {
                        // Keyed on layout direction and chapterMin, so a change to either restarts
                        // gesture detection. Ending and cancelling a drag both clear dragging and
                        // call onValueChangeFinished, so an interrupted drag is still finished.
                        detectHorizontalDragGestures(
                            onDragStart = {
                                dragging = true
                                currentOnDragStart()
                            },
                            onDragEnd = {
                                dragging = false
                                currentOnValueChangeFinished()
                            },
                            onDragCancel = {
                                dragging = false
                                currentOnValueChangeFinished()
                            },
                        ) { change, dragAmount ->
                            val coordinates = layoutCoordinates
                            // Returning here also skips consume, so parents can still see the
                            // event while the handle is not attached.
                            if (coordinates == null || !coordinates.isAttached) return@detectHorizontalDragGestures
                            // Consumed so that enclosing scrollables or other drag detectors do
                            // not also act on the drag.
                            change.consume()
                            // The pixel movement is turned into dp and negated in right-to-left
                            // layouts. For example, at density 2 a 10px drag is 5dp: from 120 the
                            // new value is 125 in LTR and 115 in RTL. With chapterMin at 118, the
                            // RTL result is raised to 118. There is no upper bound here.
                            val delta = (if (isLtr) dragAmount else -dragAmount).toDp().value
                            currentOnValueChange((currentChapterMax() + delta).coerceAtLeast(currentChapterMin))
                        }
                    }
                    .semantics {
                        // An accessibility click only calls onDragStart and changes no value.
                        // Returning true reports the action as handled.
                        onClick {
                            currentOnDragStart()
                            true
                        }
                    },
                contentAlignment = (Alignment.CenterStart),
            ) {
                // The visible bar is 3 by 36dp inside the 48 by 56dp touch area. It is drawn at
                // 0.9 alpha while dragging and 0.55 otherwise.
                Box(
                    modifier = Modifier
                        .offset(x = (chapterMin - paddedSliderValue).dp)
                        .size(3.dp, 36.dp)
                        .background(
                            RemoteColors.handle.copy(alpha = if (dragging) 0.9f else 0.55f),
                            borderShape,
                        ),
                )
            }
        }
    }

    /**
     * Lays out an optional back button, a title that takes the remaining width, and an optional
     * "more" button. When a button is absent, a startPadding spacer takes its place. The title
     * text comes from the page and the selectedTabIndex string.
     */
    @Composable
    fun TopAppBar(
        page: RemotePage,
        selectedTabIndex: String,
        showDeviceTabs: Boolean,
        deviceTabsExpanded: Boolean,
        onBack: () -> Unit,
        onMoreTabsClick: () -> Unit,
    ) {
        val localContext = LocalContext.current
        val title = RemotePageTexts.titleFor(page, selectedTabIndex).resolve()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp),
            verticalAlignment = (Alignment.CenterVertically),
        ) {
            // A back button is shown only for pages that have somewhere to go back to.
            if (RemotePageTexts.resolvePage(page) != null) {
                LabeledButton(
                    text = TextResources.resolve(RemotePageTexts.backLabel),
                    assetName = "back",
                    onClick = onBack,
                )
            } else {
                Spacer(modifier = Modifier.width(startPadding))
            }
            TitleText(text = title, modifier = Modifier.weight(1.0F))
            Spacer(modifier = Modifier.width(4.dp))
            // The wrapper exposes deviceTabsExpanded as the selected state, so screen readers
            // report whether the device tabs are open.
            if (showDeviceTabs) {
                Box(modifier = Modifier.semantics { selected = deviceTabsExpanded }) {
                    LabeledButton(
                        text = TextResources.resolve(RemotePageTexts.moreLabel, localContext),
                        assetName = "more",
                        onClick = onMoreTabsClick,
                    )
                }
            } else {
                Spacer(modifier = Modifier.width(startPadding))
            }
        }
    }

    /**
     * Kept to one line and cut with an ellipsis. Marked as a heading for accessibility navigation.
     */
    @Composable
    fun TitleText(
        text: String,
        modifier: Modifier,
    ) {
        Text(
            text = text,
            modifier = modifier.semantics { heading() },
            color = RemoteColors.foreground,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            lineHeight = 20.sp,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
    }

    /**
     * A 48dp touch target around an 18dp icon. The text is used only as the content description,
     * and the unbounded 18dp ripple spreads beyond the icon without filling the whole target.
     */
    @Composable
    fun LabeledButton(
        text: String,
        assetName: String,
        onClick: () -> Unit,
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        Box(
            modifier = Modifier
                .size(48.dp)
                .clickable(
                    interactionSource = interactionSource,
                    indication = ripple(bounded = false, radius = 18.dp),
                    role = Role.Button,
                    onClick = onClick,
                )
                .semantics { contentDescription = text },
            contentAlignment = (Alignment.Center),
        ) {
            Icon(
                assetName,
                RemoteColors.foreground.copy(alpha = 0.78f),
                Modifier.size(18.dp),
            )
        }
    }

    // ---- from ActionButton.2.kt (its companion object) ----
    // Assigned in the companion's initializer.
    val panelColor: Color
    val panelBorderColor: Color
    // ActionButton.2: dividerColor is declared above
    val panelShape: RoundedCornerShape
    val panelSpacing: Dp
    // ActionButton.2: cardShape is declared above
    val endPadding: Dp
    // ActionButton.2: startPadding is declared above
    val itemShape: RoundedCornerShape
    val sharedStyle: CubicBezierEasing
    // ActionButton.2: chipShape is declared above
    val localPrimary: ProvidableCompositionLocal<Boolean>
    val localSecondary: ProvidableCompositionLocal<Boolean>
    val closeButtonShape: RoundedCornerShape
    val buttonRowHeight: Dp

    /**
     * Floating panel with a header row (an optional handle and a close button) above a pad. The
     * pad's top row has left, wheel and right areas, each 48dp wide, and the move area fills the
     * rest. Every area gets its gesture handling from touchInput and its screen-reader label from
     * a string resource resolved on each composition.
     */
    @JvmStatic
    @Composable
    fun FloatingTouchpad(
        modifier: Modifier,
        onMove: (Float, Float) -> Unit,
        onDown: (String) -> Unit,
        onUp: () -> Unit,
        onCancel: () -> Unit,
        onWheel: (Float) -> Unit,
        onHide: () -> Unit,
        showHandle: Boolean,
    ) {
        val closeLabel = stringResource(2131690420)
        val leftLabel = stringResource(2131690421)
        val rightLabel = stringResource(2131690423)
        val wheelLabel = stringResource(2131690426)
        val wheelUpLabel = stringResource(2131690425)
        val wheelDownLabel = stringResource(2131690424)
        val moveLabel = stringResource(2131690422)
        val view = LocalView.current
        // Wrapped in State so that touchInput's long-running gesture loops always call the newest
        // callbacks.
        val currentOnMove = rememberUpdatedState(onMove)
        val currentOnDown = rememberUpdatedState(onDown)
        val currentOnWheel = rememberUpdatedState(onWheel)
        val currentOnUp = rememberUpdatedState(onUp)
        val currentOnCancel = rememberUpdatedState(onCancel)
        // Name of the area that is currently touched, or null.
        val activeArea = remember { mutableStateOf<String?>(null) }

        Column(modifier.width(TouchpadMetrics.panelWidth)) {
            Row(Modifier.fillMaxWidth().height(48.dp)) {
                if (showHandle) {
                    showAddButton(Modifier.offset((-1).dp, (-1).dp))
                }
                Spacer(Modifier.weight(1f))
                // Closing calls onCancel before onHide, so any press still in progress is
                // cancelled before the panel hides.
                Box(
                    Modifier.size(48.dp)
                        .clickable(role = Role.Button) {
                            currentOnCancel.value()
                            onHide()
                        }
                        .semantics { contentDescription = closeLabel },
                    contentAlignment = Alignment.Center,
                ) {
                    Box(
                        Modifier.size(26.dp)
                            .clip(closeButtonShape)
                            .background(AppColors.closeBackground)
                            .border(1.dp, AppColors.closeBorder, closeButtonShape),
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon("close", AppColors.closeIcon, Modifier.size(14.dp))
                    }
                }
            }
            Box(Modifier.fillMaxWidth().height(TouchpadMetrics.padHeight)) {
                // Drawn first, so it sits behind the touch areas and lights up while any area is
                // touched.
                TouchHint(
                    activeArea.value,
                    Modifier.width(TouchpadMetrics.indicatorWidth).fillMaxHeight().align(Alignment.Center),
                )
                Column(Modifier.fillMaxSize()) {
                    Row(Modifier.fillMaxWidth().height(buttonRowHeight)) {
                        // The left and right areas pass a button name, so a touch gives haptic
                        // feedback and calls onDown with that name, and lifting calls onUp.
                        Box(
                            touchInput(
                                Modifier.width(48.dp).fillMaxHeight(), view, currentOnDown, activeArea,
                                currentOnWheel, currentOnMove, currentOnUp, currentOnCancel, "left", "left",
                            ).semantics {
                                contentDescription = leftLabel
                                // The accessibility click reproduces a full press, with haptic
                                // feedback, a down and an up, because a screen-reader user cannot
                                // hold the area.
                                onClick {
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                    currentOnDown.value("left")
                                    currentOnUp.value()
                                    true
                                }
                            }
                        )
                        // The wheel area has no button, so touching it sends no down or up.
                        // Vertical drags go to onWheel as pixel deltas.
                        Box(
                            touchInput(
                                Modifier.width(48.dp).fillMaxHeight(), view, currentOnDown, activeArea,
                                currentOnWheel, currentOnMove, currentOnUp, currentOnCancel, "wheel",
                                isScrollArea = true,
                            ).semantics {
                                contentDescription = wheelLabel
                                // Screen readers get discrete wheel steps instead: -1 for up and 1
                                // for down.
                                customActions = listOf(
                                    CustomAccessibilityAction(wheelUpLabel) {
                                        currentOnWheel.value(-1f)
                                        true
                                    },
                                    CustomAccessibilityAction(wheelDownLabel) {
                                        currentOnWheel.value(1f)
                                        true
                                    },
                                )
                            },
                            contentAlignment = Alignment.Center,
                        ) {
                            Canvas(Modifier.size(16.dp, 39.dp)) {
                                // The wheel outline is drawn at full opacity while the wheel area
                                // is the active area and at 0.6 otherwise. Its corner radius is
                                // half the width, so the ends are round.
                                val alpha = if (activeArea.value == "wheel") 1f else 0.6f
                                drawRoundRect(
                                    color = Color.White.copy(alpha = alpha),
                                    cornerRadius = CornerRadius(size.width / 2),
                                    style = Stroke(1.dp.toPx()),
                                )
                            }
                        }
                        Box(
                            touchInput(
                                Modifier.width(48.dp).fillMaxHeight(), view, currentOnDown, activeArea,
                                currentOnWheel, currentOnMove, currentOnUp, currentOnCancel, "right", "right",
                            ).semantics {
                                contentDescription = rightLabel
                                onClick {
                                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                    currentOnDown.value("right")
                                    currentOnUp.value()
                                    true
                                }
                            }
                        )
                    }
                    // The move area also has no button. Its drags call onMove with the x and y
                    // pixel deltas, and lifting calls nothing.
                    Box(
                        touchInput(
                            Modifier.fillMaxWidth().weight(1f), view, currentOnDown, activeArea,
                            currentOnWheel, currentOnMove, currentOnUp, currentOnCancel, "move",
                        ).semantics { contentDescription = moveLabel },
                        contentAlignment = Alignment.Center,
                    ) {
                        Canvas(Modifier.size(10.dp)) {
                            drawCircle(Color.White.copy(alpha = 0.6f))
                        }
                    }
                }
            }
        }
    }

    // isScrollArea turns vertical drags into wheel steps instead of pointer moves.
    @JvmStatic
    fun touchInput(
        modifier: Modifier,
        view: View,
        onDown: State<(String) -> Unit>,
        activeArea: MutableState<String?>,
        onWheel: State<(Float) -> Unit>,
        onMove: State<(Float, Float) -> Unit>,
        onUp: State<() -> Unit>,
        onCancel: State<() -> Unit>,
        area: String,
        button: String? = null,
        isScrollArea: Boolean = false,
    ): Modifier = modifier.pointerInput(area, button, isScrollArea) {
        // Handles one gesture at a time and follows only the first pointer, by its id. Other
        // fingers are ignored. Deltas are measured from the previous event. For example, a down at
        // (100, 200) followed by a move to (104, 195) sends onMove(4, -5), or onWheel(-5) in a
        // scroll area.
        awaitEachGesture {
            val down = awaitFirstDown()
            activeArea.value = area
            // Only areas that have a button give haptic feedback and call onDown. The move and
            // wheel areas just start tracking.
            if (button != null) {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                onDown.value(button)
            }
            var last = down.position
            var lifted = false
            while (true) {
                // If the tracked pointer is missing from an event, the loop ends with lifted still
                // false, and the gesture is treated as cancelled.
                val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                if (!change.pressed) {
                    lifted = true
                    break
                }
                val delta = change.position - last
                last = change.position
                if (isScrollArea) {
                    onWheel.value(delta.y)
                } else {
                    onMove.value(delta.x, delta.y)
                }
                change.consume()
            }
            // The highlight is cleared before the final callback. A normal lift calls onUp only
            // for button areas, and any other ending calls onCancel for every area.
            activeArea.value = null
            if (lifted) {
                if (button != null) {
                    onUp.value()
                }
            } else {
                onCancel.value()
            }
        }
    }

    /**
     * The shadow with a 24dp radius is always drawn. The 10% white fill appears only while an area
     * is active.
     */
    @JvmStatic
    @Composable
    fun TouchHint(activeArea: String?, modifier: Modifier) {
        Canvas(
            modifier.shadow(
                6.dp,
                RoundedCornerShape(24.dp),
                clip = false,
                ambientColor = Color.Black.copy(alpha = 0.18f),
                spotColor = Color.Black.copy(alpha = 0.22f),
            )
        ) {
            if (activeArea != null) {
                drawRoundRect(
                    color = Color.White.copy(alpha = 0.1f),
                    cornerRadius = CornerRadius(24.dp.toPx()),
                )
            }
        }
    }

    // Rounds to a whole pixel and adds half a pixel when the rounded stroke width is odd.
    @JvmStatic
    fun pixelAlignedOffset(strokeWidth: Float, position: Float): Float {
        // For example, width 1.2 rounds to 1, which is odd, so position 10.6 becomes 11.5; width 2
        // gives 11.0. A centered odd-width stroke on a half pixel covers whole pixels. In Kotlin,
        // -1 % 2 is -1, so negative odd widths get no half pixel.
        return position.roundToInt() + (if (strokeWidth.roundToInt() % 2 == 1) 0.5f else 0f)
    }

    /**
     * The checkbox's fourth argument is false only for UNSUPPORTED, and only that status adds the
     * warning note. The note is announced politely when it appears.
     */
    @JvmStatic
    @Composable
    fun SupportToggle(checked: Boolean, status: SupportStatus, onCheckedChange: (Boolean) -> Unit) {
        val unsupported = status == SupportStatus.UNSUPPORTED
        CheckboxItem(TextResources.resolve(SupportTexts.toggleLabel), checked, onCheckedChange, !unsupported)
        if (unsupported) {
            Text(
                text = TextResources.resolve(SupportTexts.unsupportedNote),
                modifier = Modifier.padding(start = startPadding, end = endPadding, bottom = 6.dp)
                    .semantics { liveRegion = LiveRegionMode.Polite },
                color = AppColors.warning,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }

    /**
     * Keeps the screen on for as long as this composable stays in the composition. Because it is
     * keyed on the view, a new view makes the old effect clear the flag on the old view before the
     * new view sets it.
     */
    @JvmStatic
    @Composable
    fun KeepScreenOnEffect() {
        val view = LocalView.current
        DisposableEffect(view) {
            view.keepScreenOn = true
            onDispose { view.keepScreenOn = false }
        }
    }

    /**
     * Runs from startInset to endPadding from the trailing edge, in dividerColor.
     */
    @JvmStatic
    @Composable
    fun InsetDivider(startInset: Dp) {
        HorizontalDivider(
            modifier = Modifier.padding(start = startInset, end = endPadding),
            color = dividerColor,
        )
    }
}

// ---- from ActionButton.4.kt ----

/** Clip shape of a switch row. */
val SwitchRowShape: RoundedCornerShape = RoundedCornerShape(12.dp)

/** Outer horizontal inset of a switch row. */
val SwitchRowInset = 8.dp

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
    // The four groups always appear in this order, with a divider between groups but none before
    // the first. Each group's items are drawn by SettingsGroupItems, which receives all of the
    // state and callbacks.
    listOf(
        SettingsGroup(ResourceText(2131690117), listOf(SettingsItem.OPERATION_MODE, SettingsItem.GESTURE_GUIDE)),
        SettingsGroup(ResourceText(2131690119), listOf(SettingsItem.FRAME_RATE, SettingsItem.VIDEO_QUALITY)),
        SettingsGroup(ResourceText(2131690113), listOf(SettingsItem.SOUND)),
        SettingsGroup(ResourceText(2131690124), listOf(SettingsItem.AUTO_KEYBOARD, SettingsItem.EDIT_QUICK_REPLIES)),
    ).forEachIndexed { index, group ->
        if (index > 0) {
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

/** Full-width column with a small heading above [content]. */
@Composable
fun SettingsSection(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Full width, with the heading's padding set inside it.
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            modifier = Modifier
                .padding(start = HorizontalPadding, top = 10.dp, end = HorizontalPadding, bottom = 2.dp)
                .semantics { heading() },
            color = AppColors.textSecondary,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        // Runs in ColumnScope, so the items stack directly under the heading.
        content()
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
    // The outer inset and the clip keep the ripple and touch shape 8dp in from the edges. The
    // inner padding of HorizontalPadding minus that inset puts the text at HorizontalPadding
    // overall, matching the section headings.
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
        Text(
            text = text,
            modifier = Modifier.weight(1F),
            color = if (enabled) AppColors.textPrimary else AppColors.textSecondary,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.width(12.dp))
        // onCheckedChange is null, so the switch only shows the state. The row's toggleable
        // handles clicks and exposes one Switch-role node to accessibility.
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
    // The corner radius is half the row's height, so the ends are always round: a 32dp row gets a
    // 16dp radius. isTraversalGroup keeps screen-reader focus on the buttons in a row before
    // moving on, and mergeDescendants = false keeps each button separately focusable.
    Row(
        modifier = modifier
            .drawBehind {
                drawRoundRect(color = DividerColor, cornerRadius = CornerRadius(size.height / 2))
            }
            .padding(horizontal = 3.dp)
            .semantics(mergeDescendants = false) { isTraversalGroup = true },
        horizontalArrangement = Arrangement.spacedBy(2.dp),
        verticalAlignment = Alignment.CenterVertically,
        content = content,
    )
}

// ---- from ActionButton.5.kt ----

@Composable
fun FrameRateSection(
    fps: Int,
    enabled: Boolean,
    loading: Boolean,
    warning: LabelProvider?,
    onFpsChange: (Int) -> Unit,
    limits: SessionPlanLimits?,
    includeLocked: Boolean,
    note: LabelProvider?,
) {
    // Shows fps options as labeled segments above a slider, then an optional plan hint, note,
    // loading line and warning, in that order.
    val context = LocalContext.current
    // The selected rate never exceeds the plan's ceiling.
    val effectiveFps = if (limits != null) minOf(fps, limits.maxFps) else fps
    // The options come from QualityPolicies with only the plan's maximum fps and the final flag
    // passed. Each label is a formatted resource string with the fps number as its argument.
    val fpsValues = QualityPolicies.fpsOptions(null, limits?.maxFps, null, null, null, true).map { it.fps }
    Column(Modifier.fillMaxWidth().padding(horizontal = ContentPadding)) {
        val labels = fpsValues.map { resolveText(ResourceString(2131689904, listOf(it)), context) }
        SegmentedLabels(labels, fpsValues.size) {
            FpsSlider(limits, effectiveFps, enabled, context, includeLocked, onFpsChange)
        }
        // The plan hint only shows when every current option is included but some extra is not.
        val limitHint = planLimitHint(limits, includeLocked)?.takeIf {
            planOptions(limits, false, false).all { option -> option.included } &&
                planExtras(limits).any { option -> !option.included }
        }
        if (limitHint != null) {
            Text(
                localizedText(limitHint),
                Modifier.padding(bottom = 6.dp),
                color = ThemeColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        if (note != null) {
            Text(
                note.resolve(),
                Modifier.padding(bottom = 6.dp),
                color = ThemeColors.TextSecondary,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
        // The loading text sits in a polite live region, so it is announced when loading starts.
        if (loading) {
            Row(Modifier.padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    color = ThemeColors.Accent,
                    strokeWidth = 1.5.dp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    localizedText(ResourceString(2131689876)),
                    Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                    color = ThemeColors.TextSecondary,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                )
            }
        }
        // Shown in the warning color and announced politely when it appears.
        if (warning != null) {
            Text(
                warning.resolve(),
                Modifier.padding(bottom = 6.dp).semantics { liveRegion = LiveRegionMode.Polite },
                color = ThemeColors.Warning,
                fontSize = 13.sp,
                lineHeight = 18.sp,
            )
        }
    }
}

/**
 * Clickable row with a title, an optional value and a trailing mark. When checked is null, it
 * shows a chevron; when true, a check mark; when false, no mark. It uses the same
 * inset-then-inner-padding layout as SettingsSwitchRow, so its text lines up with the switch rows.
 */
@Composable
fun SettingsRow(
    title: String,
    value: String? = null,
    checked: Boolean? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = RowInset)
            .heightIn(min = 48.dp)
            .clip(RowShape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = ContentPadding - RowInset),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            title,
            Modifier.weight(1f),
            color = ThemeColors.TextPrimary,
            fontSize = 15.sp,
            lineHeight = 20.sp,
        )
        Spacer(Modifier.width(8.dp))
        if (value != null) {
            Text(value, color = ThemeColors.TextSecondary, fontSize = 12.sp)
        }
        // No checked state means the row navigates further.
        if (checked == null) {
            GlyphIcon("chevron", ThemeColors.TextSecondary, Modifier.size(14.dp))
        } else if (checked) {
            Text("\u2713", color = ThemeColors.Accent)
        }
    }
}

/**
 * skipPartiallyExpanded opens the sheet at full height in one step, and the width is capped at
 * 480dp. With a transparent container, no tonal elevation and no drag handle, the sheet itself
 * paints only the 26% black scrim. Everything visible inside comes from SheetLayout, which gets
 * the title, the close label and onDismiss.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsSheet(
    title: String,
    closeLabel: String,
    onDismiss: () -> Unit,
    content: @Composable () -> Unit,
) {
    val context = LocalContext.current
    val configuration = LocalConfiguration.current
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        sheetMaxWidth = 480.dp,
        containerColor = Color.Transparent,
        tonalElevation = 0.dp,
        scrimColor = Color.Black.copy(alpha = 0.26f),
        dragHandle = null,
    ) {
        SheetLayout(context, configuration, content, title, onDismiss, closeLabel)
    }
}
