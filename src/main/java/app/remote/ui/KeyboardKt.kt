/*
 * Draws an on-screen keyboard panel that turns touches on key buttons into key events for a remote
 * host, with a toolbar that switches between key layers and a grid of preset combinations.
 * KeyboardPanel keeps one KeyboardState and a revision counter; each change to the key state bumps
 * the revision, and reading it during composition makes the panel redraw. A touch goes from
 * KeyButton's pointer loop to onPressStart and onPressEnd, which assign press ids and hand them to
 * KeyPressHandler and KeyboardPanelLiftAction. sendEvents forwards events and resets the state if
 * the host refuses them, while releaseAll cancels repeat jobs and lifts held keys on disconnect,
 * platform change or disposal.
 */
@file:JvmName("KeyboardKt")

package app.remote.ui

import android.view.HapticFeedbackConstants
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.ui.ThemeColors
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Fixed height of the chip toolbar above the keys.
 */
val ToolbarHeight = 40.dp

/**
 * Draws one key and reports where a touch went down and came up; pressed and lockedState only
 * change its look and its spoken description, never the events sent.
 */
@Composable
private fun KeyButton(
    key: KeyModel,
    modifier: Modifier,
    interactive: Boolean,
    pressed: Boolean,
    lockedState: ModifierState,
    onPressStart: (Offset) -> Unit,
    onPressEnd: (Offset) -> Unit
) {
    val context = LocalContext.current
    val label = key.label.asString()
    // Wrapped so the gesture loop, which restarts only when keyCode or interactive change, always
    // calls the newest callbacks instead of the ones captured when it began.
    val currentOnPressStart by rememberUpdatedState(onPressStart)
    val currentOnPressEnd by rememberUpdatedState(onPressEnd)
    val isModifierActive = lockedState != ModifierState.OFF
    val shape = RoundedCornerShape(6)
    Box(
        modifier = modifier
            .fillMaxHeight()
            .semantics(mergeDescendants = false) {
                // Rebuilt from the lock and press state on each recomposition, so a screen reader
                // hears when a modifier is latched or a key is held.
                contentDescription = key.describe(context, lockedState, isModifierActive, pressed)
            }
            .pointerInput(key.keyCode, interactive) {
                // Because interactive is a key of pointerInput, toggling it restarts this block;
                // when it is false the block ends at once and touches are ignored.
                if (!interactive) return@pointerInput
                awaitEachGesture {
                    val down = awaitFirstDown()
                    currentOnPressStart(down.position)
                    val up = waitForUpOrCancellation()
                    // waitForUpOrCancellation gives null when the gesture is cancelled; falling
                    // back to the down position still pairs every press start with exactly one
                    // press end.
                    currentOnPressEnd(up?.position ?: down.position)
                }
            }
            .padding(2.dp)
            .background(if (pressed) ThemeColors.keyBarPressed else ThemeColors.keyBarKey, shape)
            .then(if (pressed) Modifier.background(ThemeColors.keyBarPressedOverlay, shape) else Modifier)
            .then(
                if (isModifierActive) {
                    // An active modifier gets a 1.dp outline, and a LOCKED one a thicker 2.dp
                    // outline.
                    Modifier.border(
                        if (lockedState != ModifierState.LOCKED) 1.dp else 2.dp,
                        ThemeColors.keyBarKeyOutline,
                        shape
                    )
                } else {
                    Modifier
                }
            ),
        contentAlignment = Alignment.Center
    ) {
        // Longer labels are shrunk so they fit: "Esc" has three characters and gets 11.sp, while
        // "A" gets 14.sp.
        Text(
            text = label,
            color = when {
                !interactive -> ThemeColors.keyBarTextDisabled
                isModifierActive -> ThemeColors.keyBarTextSelected
                else -> ThemeColors.keyBarText
            },
            fontSize = if (label.length > 1) 11.sp else 14.sp,
            overflow = TextOverflow.Clip,
            maxLines = 1
        )
        // A small dot in the top corner marks a modifier locked on, on top of the thicker outline.
        if (lockedState == ModifierState.LOCKED) {
            Text(
                text = "\u2022",
                modifier = Modifier.align(Alignment.TopEnd).padding(end = 3.dp),
                color = ThemeColors.keyBarTextSelected,
                fontSize = 10.sp
            )
        }
    }
}

@Composable
fun KeyboardPanel(
    label: String?,
    isConnected: Boolean,
    keyboardHeight: Dp,
    sideKeyCount: Int,
    combinations: List<KeyCombination>,
    send: (List<KeyEvent>) -> Boolean,
    heartbeat: () -> Unit,
    release: () -> Unit,
    sendCombination: (KeyCombination) -> Unit,
    initialLayer: KeyLayer = KeyLayer.MAIN
) {
    // Any label that isMacOs rejects, including null, maps to the Windows layout.
    val platform = if (isMacOs(label)) HostPlatform.MAC else HostPlatform.WINDOWS
    // A new KeyboardState is built whenever the platform changes; the lambda gives it the current
    // time in milliseconds.
    val state = remember(platform) { KeyboardState(platform) { System.currentTimeMillis() } }
    // Bumped after each change to state; the reads of intValue below are what subscribe the
    // composition to it.
    val revision = remember { mutableIntStateOf(0) }
    var layer by remember { mutableStateOf(initialLayer) }
    var showCombinations by remember { mutableStateOf(false) }
    // Coroutine jobs keyed by press id, cancelled in bulk by releaseAll and the side-key effect.
    val heldJobs = remember { mutableStateMapOf<Long, Job>() }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    // The press id of each key held down now, and the last id given.
    val keyPresses = remember { mutableMapOf<String, Long>() }
    // Only grows, so the first press gets id 1 and no two presses share an id.
    val pressIds = remember { mutableLongStateOf(0L) }
    val currentSend = rememberUpdatedState(send)
    val currentRelease = rememberUpdatedState(release)
    // The usable width is the screen width less 16dp: a 616dp screen counts as wide, a 615dp one
    // does not.
    val isWide = LocalConfiguration.current.screenWidthDp - 16 >= 600
    // Starts at the first value so the effect below does nothing on first composition and only
    // acts when sideKeyCount later changes.
    val appliedSideKeyCount = remember { mutableIntStateOf(sideKeyCount) }

    LaunchedEffect(sideKeyCount) {
        if (appliedSideKeyCount.intValue != sideKeyCount) {
            appliedSideKeyCount.intValue = sideKeyCount
            // Jobs are cancelled before the reset so no repeat keeps sending for a key the state
            // no longer holds.
            heldJobs.values.forEach { it.cancel() }
            heldJobs.clear()
            state.reset()
            revision.intValue = revision.intValue + 1
        }
    }
    LaunchedEffect(isConnected) {
        if (!isConnected) {
            // With nothing held, releaseAll sends nothing and calls no release, so a panel that
            // starts disconnected is unaffected.
            releaseAll(heldJobs, state, currentSend, currentRelease, revision)
        }
    }
    LaunchedEffect(platform) {
        // Also runs once on first composition, when the fresh state usually holds no keys.
        releaseAll(heldJobs, state, currentSend, currentRelease, revision)
    }
    DisposableEffect(Unit) {
        onDispose {
            // Runs when the panel leaves composition, so keys held at that moment are lifted on
            // the host.
            flushCombinations(heldJobs, state, currentSend, currentRelease, revision)
        }
    }

    // reading the revision makes this recompose whenever the key state changes
    revision.intValue
    // The effect below restarts only when this flips, so heartbeat is called once each time the
    // first key goes down, not on every press.
    val hasHeldKeys = state.heldKeys.isNotEmpty()
    LaunchedEffect(hasHeldKeys) {
        if (hasHeldKeys) heartbeat()
    }

    Column(modifier = Modifier.fillMaxWidth().height(keyboardHeight).navigationBarsPadding()) {
        Row(
            modifier = Modifier.fillMaxWidth().height(ToolbarHeight),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Narrow screens get one chip per KeyLayer; wide screens show every key at once, so
            // one Keys chip only leaves the combination view.
            if (!isWide) {
                for (entry in KeyLayer.entries) {
                    FilterChip(
                        selected = !showCombinations && layer == entry,
                        onClick = {
                            layer = entry
                            showCombinations = false
                        },
                        label = { Text(text = entry.name) }
                    )
                }
            } else {
                FilterChip(
                    selected = !showCombinations,
                    onClick = { showCombinations = false },
                    label = { Text(text = "Keys") }
                )
            }
            FilterChip(
                selected = showCombinations,
                onClick = { showCombinations = true },
                label = { Text(text = "Combos") }
            )
        }
        // Read again so the hint below follows the key state.
        revision.intValue
        val hint = state.hint
        // The hint is hidden while combinations are shown.
        if (hint != null && !showCombinations) {
            Text(
                text = hintText(hint),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
                color = ThemeColors.keyBarHint,
                fontSize = 11.sp,
                lineHeight = 13.sp
            )
        }
        if (showCombinations) {
            // Common combinations, three per row
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                // Seven combinations give rows of 3, 3 and 1; the last row then gets two spacers.
                for (row in combinations.chunked(3)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(4.dp)
                    ) {
                        for (combination in row) {
                            // Buttons are disabled while disconnected; the click hands the
                            // combination straight to sendCombination and does not touch the local
                            // key state.
                            Button(
                                onClick = { sendCombination(combination) },
                                modifier = Modifier.weight(1f).heightIn(min = 44.dp),
                                enabled = isConnected,
                                contentPadding = PaddingValues(2.dp)
                            ) {
                                Text(text = combination.label.asString(), maxLines = 1)
                            }
                        }
                        // keep an incomplete last row aligned with the full ones
                        repeat(3 - row.size) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
        } else {
            // Wide screens ignore the layer chips and always use the wide rows.
            val rows = if (isWide) {
                buildWideRows(platform)
            } else if (layer == KeyLayer.MAIN) {
                buildMainRows(platform)
            } else {
                buildTypingRows(platform)
            }
            Column(modifier = Modifier.fillMaxSize()) {
                for (rowKeys in rows) {
                    Row(modifier = Modifier.fillMaxWidth().weight(1f)) {
                        for (key in rowKeys) {
                            // Spacer entries take up their weight as a gap but get no button.
                            if (key.type == KeyType.SPACER) {
                                Spacer(Modifier.weight(key.weight))
                            } else {
                                val keyModifier = Modifier.weight(key.weight)
                                revision.intValue
                                // pressedKeys is searched by value, so a key looks pressed while
                                // any press entry carries its keyCode.
                                val isPressed = state.pressedKeys.values.contains(key.keyCode)
                                revision.intValue
                                // The modifier state of this key drives its outline, dot and text
                                // colour.
                                val keyState = state.modifierStateOf(key.keyCode)
                                // onPressStart stores the new id under the keyCode, so a later
                                // press of the same key replaces it; onPressEnd removes that entry
                                // and lifts only that id, and does nothing if no entry is left.
                                KeyButton(
                                    key = key,
                                    modifier = keyModifier,
                                    interactive = isConnected,
                                    pressed = isPressed,
                                    lockedState = keyState,
                                    onPressStart = {
                                        // Each press gets its own id; KeyPressHandler sends it and starts its repeat.
                                        val id = ++pressIds.longValue
                                        keyPresses[key.keyCode] = id
                                        KeyPressHandler(key, isConnected, view, state, heldJobs, scope, currentSend, revision)(id)
                                    },
                                    onPressEnd = {
                                        keyPresses.remove(key.keyCode)?.let { KeyboardPanelLiftAction(heldJobs, state, currentSend, revision)(it) }
                                    }
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * An empty list skips the send and the reset, but the revision is still bumped so the panel
 * redraws.
 */
internal fun sendEvents(
    state: KeyboardState,
    send: State<(List<KeyEvent>) -> Boolean>,
    revision: MutableIntState,
    events: List<KeyEvent>
) {
    // when the host does not accept the events, the local key state is reset
    if (events.isNotEmpty() && !send.value(events)) {
        state.reset()
    }
    revision.intValue = revision.intValue + 1
}

private fun releaseAll(
    heldJobs: SnapshotStateMap<Long, Job>,
    state: KeyboardState,
    send: State<(List<KeyEvent>) -> Boolean>,
    release: State<() -> Unit>,
    revision: MutableIntState
) {
    // Repeat jobs are cancelled first so none can send a key after it has been lifted.
    for (job in heldJobs.values) {
        job.cancel()
    }
    heldJobs.clear()
    // held keys are released in the reverse order of pressing
    val events = state.heldKeys.toList().asReversed().map { KeyEvent(false, false, it) }
    // The events list is already a copy, so clearing the state here does not empty it; the
    // reversal means Ctrl pressed before Shift is sent as Shift up, then Ctrl up.
    state.reset()
    if (events.isNotEmpty()) {
        // The send result is ignored here because the state has already been reset; release is
        // only called when some key was held.
        send.value(events)
        release.value()
    }
    revision.intValue = revision.intValue + 1
}

/** Lifts every held key on the host and forgets the key state (the panel's DisposableEffectHandler; [releaseAll]). */
fun flushCombinations(
    heldJobs: SnapshotStateMap<Long, Job>,
    state: KeyboardState,
    send: State<(List<KeyEvent>) -> Boolean>,
    release: State<() -> Unit>,
    revision: MutableIntState,
) = releaseAll(heldJobs, state, send, release, revision)
