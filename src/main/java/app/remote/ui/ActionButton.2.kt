package app.remote.ui

import androidx.compose.runtime.ProvidableCompositionLocal
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import support.SupportStatus
import support.SupportTexts
import theme.AppColors

abstract class ActionButton {

    companion object {
        // Assigned in the companion's initializer.
        val panelColor: Color
        val panelBorderColor: Color
        val dividerColor: Color
        val panelShape: RoundedCornerShape
        val panelSpacing: Dp
        val cardShape: RoundedCornerShape
        val endPadding: Dp
        val startPadding: Dp
        val itemShape: RoundedCornerShape
        val sharedStyle: W.s_2
        val chipShape: RoundedCornerShape
        val localPrimary: ProvidableCompositionLocal
        val localSecondary: ProvidableCompositionLocal
        val closeButtonShape: RoundedCornerShape
        val buttonRowHeight: Dp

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
            // These wrappers let the long-lived pointerInput coroutines and semantics lambdas call
            // the latest callbacks passed in after recomposition.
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
                    Box(
                        Modifier.size(48.dp)
                            .clickable(role = Role.Button) {
                                // Cancel is sent before hiding so that the receiver is not left
                                // with a press in progress when the pad goes away.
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
                    TouchHint(
                        activeArea.value,
                        Modifier.width(TouchpadMetrics.indicatorWidth).fillMaxHeight().align(Alignment.Center),
                    )
                    Column(Modifier.fillMaxSize()) {
                        Row(Modifier.fillMaxWidth().height(buttonRowHeight)) {
                            Box(
                                touchInput(
                                    Modifier.width(48.dp).fillMaxHeight(), view, currentOnDown, activeArea,
                                    currentOnWheel, currentOnMove, currentOnUp, currentOnCancel, "left", "left",
                                ).semantics {
                                    contentDescription = leftLabel
                                    // Accessibility activation has no touch stream, so it sends
                                    // down and up back to back to stand in for a tap. Returning
                                    // true marks the action as handled.
                                    onClick {
                                        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                                        currentOnDown.value("left")
                                        currentOnUp.value()
                                        true
                                    }
                                }
                            )
                            Box(
                                touchInput(
                                    Modifier.width(48.dp).fillMaxHeight(), view, currentOnDown, activeArea,
                                    currentOnWheel, currentOnMove, currentOnUp, currentOnCancel, "wheel",
                                    isScrollArea = true,
                                ).semantics {
                                    contentDescription = wheelLabel
                                    customActions = listOf(
                                        CustomAccessibilityAction(wheelUpLabel) {
                                            // This matches the touch path, where dragging upward
                                            // gives a negative delta.y. Here each action is a
                                            // single step of -1 or 1, not a pixel distance.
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
                                    // The outline is drawn at full alpha only while this strip is
                                    // being touched.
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
                        // weight(1f) gives the move area all the pad height left below the button
                        // row.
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
            awaitEachGesture {
                val down = awaitFirstDown()
                activeArea.value = area
                if (button != null) {
                    view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    onDown.value(button)
                }
                var last = down.position
                var lifted = false
                while (true) {
                    // Only the pointer that started the gesture is tracked. If it is missing from
                    // an event, the loop ends with lifted still false, and the gesture is handled
                    // as a cancel instead of a release.
                    val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                    // The lift is checked before the delta is taken, so any movement carried by
                    // the release event itself is never reported.
                    if (!change.pressed) {
                        lifted = true
                        break
                    }
                    // The delta is measured from the previous event, and the first one from the
                    // down position. A drag from y=100 to 112 to 130 reports 12, then 18.
                    val delta = change.position - last
                    last = change.position
                    if (isScrollArea) {
                        // Only the vertical component is used, so horizontal motion in the wheel
                        // strip is dropped.
                        onWheel.value(delta.y)
                    } else {
                        onMove.value(delta.x, delta.y)
                    }
                    // Consuming each change keeps parent gesture handlers from also acting on this
                    // drag.
                    change.consume()
                }
                // The highlight is cleared however the gesture ends, before the release or cancel
                // callback runs.
                activeArea.value = null
                // A release only sends onUp when a button was pressed on down, so move and wheel
                // areas report nothing when lifted. A cancel always sends onCancel.
                if (lifted) {
                    if (button != null) {
                        onUp.value()
                    }
                } else {
                    onCancel.value()
                }
            }
        }

        @JvmStatic
        @Composable
        fun TouchHint(activeArea: String?, modifier: Modifier) {
            // The shadow is always drawn because clip is false. The translucent fill appears only
            // while some area is touched.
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
            // With strokeWidth 1 and position 10.4, the result is 10.5, and with strokeWidth 2 it
            // is 10.0. A negative odd width gives a remainder of -1, so no half pixel is added.
            return position.roundToInt() + (if (strokeWidth.roundToInt() % 2 == 1) 0.5f else 0f)
        }

        @JvmStatic
        @Composable
        fun SupportToggle(checked: Boolean, status: SupportStatus, onCheckedChange: (Boolean) -> Unit) {
            val unsupported = status == SupportStatus.UNSUPPORTED
            // The last argument turns the checkbox off when status is UNSUPPORTED. The note below
            // then explains why.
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

        @JvmStatic
        @Composable
        fun KeepScreenOnEffect() {
            val view = LocalView.current
            // The effect is keyed on the view. If the view changes, or the caller leaves
            // composition, keepScreenOn is set back to false on the old view.
            DisposableEffect(view) {
                view.keepScreenOn = true
                onDispose { view.keepScreenOn = false }
            }
        }

        @JvmStatic
        @Composable
        fun InsetDivider(startInset: Dp) {
            HorizontalDivider(
                modifier = Modifier.padding(start = startInset, end = endPadding),
                color = dividerColor,
            )
        }
    }
}
