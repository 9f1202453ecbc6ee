package app.remote.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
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
import theme.RemoteColors

// Selectable item, slider handle, top app bar, title text and labeled button
// composables, along with the shared style fields they read.
object ActionButton {
    val cardShape: RoundedCornerShape
    val startPadding: Dp
    val borderShape: RoundedCornerShape

    // The item is dimmed and not clickable while [selected] is false.
    @Composable
    fun SelectableItem(
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        val interactionSource = remember { MutableInteractionSource() }
        val pressed by interactionSource.collectIsPressedAsState()
        // A disabled clickable emits no press interactions, so the pressed tint below appears only
        // while selected.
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

    @Composable
    fun SelectableItemContainer(
        selected: Boolean,
        onClick: () -> Unit,
    ) {
        // The 60 dp minimum minus 6 dp padding on top and bottom leaves 48 dp, matching the item's
        // own minimum height.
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
        val currentChapterMin by rememberUpdatedState(chapterMin)
        val currentChapterMax by rememberUpdatedState(chapterMax)
        val currentOnValueChange by rememberUpdatedState(onValueChange)
        val currentOnValueChangeFinished by rememberUpdatedState(onValueChangeFinished)
        val currentOnDragStart by rememberUpdatedState(onDragStart)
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
                        // Callbacks and bounds are read through the rememberUpdatedState holders,
                        // so gesture detection restarts only when the direction or chapterMin
                        // changes, not mid-drag on every new lambda.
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
                            // Until the handle has been placed, or once it is detached, drags are
                            // left unconsumed and no value is reported.
                            if (coordinates == null || !coordinates.isAttached) return@detectHorizontalDragGestures
                            change.consume()
                            // In right-to-left layouts the drag is negated, so moving toward the
                            // reading end still increases the value.
                            val delta = (if (isLtr) dragAmount else -dragAmount).toDp().value
                            // The new value is chapterMax plus the drag distance in dp, floored at
                            // chapterMin with no upper bound. Example: chapterMax 120, a 16 px
                            // drag at density 2 gives 8 dp, so 128; with chapterMin 100, a drag of
                            // -40 dp gives 80, raised to 100.
                            currentOnValueChange((currentChapterMax() + delta).coerceAtLeast(currentChapterMin))
                        }
                    }
                    .semantics {
                        // Accessibility clicks only signal a drag start and change no value;
                        // returning true marks the action as handled.
                        onClick {
                            currentOnDragStart()
                            true
                        }
                    },
                contentAlignment = (Alignment.CenterStart),
            ) {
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
                // The spacer keeps the title off the edge when there is no back button.
                Spacer(modifier = Modifier.width(startPadding))
            }
            // The title takes all remaining width, which pushes the trailing button or spacer to
            // the end.
            TitleText(text = title, modifier = Modifier.weight(1.0F))
            Spacer(modifier = Modifier.width(4.dp))
            if (showDeviceTabs) {
                // The wrapper reports whether the device tabs are expanded to accessibility
                // services.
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
}
