@file:JvmName("ControllerScreenKt")
@file:JvmMultifileClass

package app.remote.ui

import android.content.ClipboardManager
import android.content.Context
import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectVerticalDragGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import app.ui.ThemeColors
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import remote.session.ViewportRect

/** The input panels under the remote picture. */
internal enum class RemoteInputPanel { NONE, TOUCHPAD, KEYBOARD, TEXT, QUICK_REPLIES }

/**
 * The remote screen's input bar under the host's picture: entries that open the touchpad, the PC keyboard with
 * its shortcuts, the text editor and the quick replies, and a paste of the phone's clipboard text. Everything goes to
 * the host of the live session ([ControllerViewModel.connectionSettings]); without one the entries are off.
 */
@Composable
internal fun RemoteInputBar(uiState: ControllerUiState, viewModel: ControllerViewModel, sessionActive: Boolean) {
    val target = viewModel.connectionSettings
    val enabled = sessionActive && target != null
    var panel by remember { mutableStateOf(RemoteInputPanel.NONE) }
    val context = LocalContext.current
    Column(Modifier.fillMaxWidth().background(ThemeColors.backgroundDark)) {
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val entries = listOf(
                RemoteInputPanel.TOUCHPAD to R.string.remote_input_touchpad,
                RemoteInputPanel.KEYBOARD to R.string.remote_input_keyboard,
                RemoteInputPanel.TEXT to R.string.remote_input_text,
                RemoteInputPanel.QUICK_REPLIES to R.string.remote_input_quick_replies,
            )
            for ((entry, label) in entries) {
                SelectorButton(
                    stringResource(label),
                    { panel = if (panel == entry) RemoteInputPanel.NONE else entry },
                    enabled = enabled,
                    selected = panel == entry && enabled,
                )
            }
            SelectorButton(stringResource(R.string.remote_input_paste), {
                val clip = context.getSystemService(ClipboardManager::class.java)?.primaryClip
                val text = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(context)?.toString().orEmpty()
                viewModel.pasteText(text)
            }, enabled = enabled)
        }
        if (!enabled || target == null) return@Column
        val editor = rememberRemoteEditor(viewModel, target)
        when (panel) {
            RemoteInputPanel.TOUCHPAD -> TouchpadPanel(viewModel)
            RemoteInputPanel.KEYBOARD -> {
                val scope = rememberCoroutineScope()
                val pendingCombination = remember { mutableStateOf<String?>(null) }
                KeyboardPanel(
                    null, enabled, 280.dp, uiState.remotePcKeyboardResets, ShortcutRegistry.combinations,
                    viewModel::sendRemotePcKeys, viewModel::remotePcKeyboardHeartbeat, viewModel::releaseRemotePcKeys,
                    ShortcutClickAction(viewModel, scope, null, false, editor.generation, target, pendingCombination, editor.activeGeneration),
                )
            }
            RemoteInputPanel.TEXT -> TextInputPanel(uiState, viewModel, target, editor)
            RemoteInputPanel.QUICK_REPLIES -> QuickReplyPanel(uiState, viewModel, target, editor)
            RemoteInputPanel.NONE -> {}
        }
    }
}

/**
 * One text editor's session with the input target: its generation (an older editor's input is dropped), the field,
 * the pending IME action and the [SyncEngine] that commits the typed text to the host
 * ([ControllerViewModel.commitRemoteText]) and takes it off the field once the host has it.
 */
internal class RemoteEditor(
    val generation: Long,
    val activeGeneration: MutableState<Long>,
    val field: MutableState<TextFieldValue>,
    val pendingAction: MutableState<ImeAction?>,
    val scope: CoroutineScope,
) {
    var view: EditorInputView? = null
    lateinit var sync: SyncEngine

    /** The host took [consumed]: it leaves the field's start (after the U+2063 marker), the cursor moving back with it. */
    fun consume(consumed: String): Boolean {
        val value = field.value
        val body = value.text.removePrefix("\u2063")
        if (!body.startsWith(consumed)) return false
        val shift = consumed.length
        fun move(i: Int) = if (i > shift) i - shift else minOf(i, 1)
        field.value = TextFieldValue(
            "\u2063" + body.substring(shift),
            TextRange(move(value.selection.start), move(value.selection.end)),
            value.composition?.let { TextRange(move(it.start), move(it.end)) },
        )
        view?.applyState(field.value)
        return true
    }
}

@Composable
internal fun rememberRemoteEditor(viewModel: ControllerViewModel, target: RemoteInputTarget): RemoteEditor {
    val scope = rememberCoroutineScope()
    val activeGeneration = remember { mutableLongStateOf(0L) }
    val editor = remember(target) {
        val generation = activeGeneration.longValue + 1
        activeGeneration.longValue = generation
        RemoteEditor(generation, activeGeneration, mutableStateOf(initialImeValue()), mutableStateOf(null), scope).also { editor ->
            // Guess: the editor is paired with its target as it opens; no host that the app reaches offers the text
            // lane (synchronizedText), so a draft there is "unsupported" and the text is committed directly.
            editor.sync = SyncEngine(
                scope, { target.matches(viewModel.connectionSettings) }, SyncTransport { _, _, _, _ -> "unsupported" },
                viewModel::commitRemoteText, editor::consume, { Log.w("ArcController", "remote text sync: $it") },
                CompletableDeferred(true),
            )
        }
    }
    DisposableEffect(editor) {
        viewModel.imeSync = editor.sync
        onDispose {
            editor.sync.finish()
            viewModel.releaseCapture(editor.sync)
        }
    }
    return editor
}

/**
 * The text editor: an [EditorInputView] that mirrors the phone's IME. Text before the composition goes to the
 * host as it is committed (TextFieldUpdateHandler's committed prefix), a delete on the empty field is a backspace on
 * the host, and the keys under it send Esc, Tab, Backspace and Enter behind the text already typed. Key by key, an
 * [ImeInputView] sends each character and key as it comes instead. With autoShowRemoteKeyboard the phone's keyboard
 * opens with the editor.
 */
@Composable
private fun TextInputPanel(uiState: ControllerUiState, viewModel: ControllerViewModel, target: RemoteInputTarget, editor: RemoteEditor) {
    val imeState by editor.sync.state.collectAsState()
    val title = stringResource(R.string.remote_text_input)
    LaunchedEffect(target) {
        // Only a public session answers the question; the label is shown when one did.
        runCatching { viewModel.refreshInputMethodStatus() }
    }
    // Key by key: each character and key goes out as the IME sends it, with no text held on the phone (ImeInputView).
    var keyByKey by remember { mutableStateOf(false) }
    // The input view on screen (StateUpdater2 keeps it while it shows).
    val inputView = remember { mutableStateOf<Any?>(null) }
    val autoShow = uiState.preferences.autoShowRemoteKeyboard
    val fieldModifier = Modifier.fillMaxWidth().height(44.dp).border(1.dp, ThemeColors.outline, RoundedCornerShape(8.dp))
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        if (keyByKey) {
            AndroidView(
                // StateUpdater2 kinds 2 and 3 make the view and release it (no listener, no IME) as it leaves.
                factory = { context ->
                    (StateUpdater2(2, inputView).invoke(context) as ImeInputView).apply {
                        onText = viewModel::sendText
                        onKey = { key -> viewModel.sendEditorAction(key) }
                        inputRequested = true
                        // The phone's keyboard opens with the editor when the settings say so.
                        if (autoShow) post { requestFocus(); scheduleRestart() }
                    }
                },
                modifier = fieldModifier,
                onRelease = { StateUpdater2(3, inputView).invoke(it) },
            )
        } else {
            AndroidView(
                // StateUpdater2 kinds 0 and 1 make the editor and release it (closed, emptied) as it leaves.
                factory = {
                    (StateUpdater2(0, inputView).invoke(it) as EditorInputView).also { view ->
                        editor.view = view
                        if (autoShow) view.post { view.showKeyboard() }
                    }
                },
                update = { view ->
                    DeviceRowContent(
                        title, editor.generation, target, viewModel, editor.sync, imeState, editor.activeGeneration,
                        editor.field, editor.scope, true, editor.pendingAction, true,
                    ).invoke(view)
                },
                modifier = fieldModifier,
                onRelease = { StateUpdater2(1, inputView).invoke(it) },
            )
        }
        val notice = imeState.notice?.labelAt(0)
        val language = uiState.remoteInputMethod?.languageLabel?.takeIf { it.isNotEmpty() }
        if (notice != null || language != null) {
            Text(notice ?: language.orEmpty(), color = ThemeColors.textSecondary, fontSize = 12.sp)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SelectorButton(stringResource(R.string.remote_input_key_by_key), { keyByKey = !keyByKey }, selected = keyByKey)
            for ((label, action) in listOf("Esc" to "escape", "Tab" to "tab", "⌫" to "backspace", "Enter" to "enter")) {
                SelectorButton(label, {
                    launchPanelEffect(editor.scope, editor.sync, true, editor.generation, target, viewModel, editor.pendingAction, editor.activeGeneration) {
                        viewModel.sendEditorAction(action)
                    }
                })
            }
        }
    }
}

/**
 * The quick replies: each sends its text to the host behind the text typed so far ([QuickReplyItemRenderer]),
 * moves up or down or is removed ([QuickReplyRow]); a new one is added at the end. Changes are saved as the user's list.
 */
@Composable
private fun QuickReplyPanel(uiState: ControllerUiState, viewModel: ControllerViewModel, target: RemoteInputTarget, editor: RemoteEditor) {
    // One list state for the panel's life (the rows' actions keep it); each change is saved, and the saved (normalized)
    // list, or one saved elsewhere, is shown.
    val presets = remember { mutableStateOf(viewModel.quickReplies()) }
    val saved = uiState.preferences.quickReplies
    LaunchedEffect(saved) { presets.value = viewModel.quickReplies() }
    LaunchedEffect(presets.value) {
        if (presets.value != viewModel.quickReplies() && viewModel.saveQuickReplies(presets.value)) presets.value = viewModel.quickReplies()
    }
    val busy = remember { mutableStateOf(false) }
    val open = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    // The row's icons take the light content colour (dimmed while a button is off).
    CompositionLocalProvider(LocalContentColor provides ThemeColors.iconFill) {
    Column(Modifier.fillMaxWidth().heightIn(max = 320.dp).verticalScroll(rememberScrollState()).padding(8.dp)) {
        for (index in presets.value.indices) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f)) {
                    @Suppress("UNCHECKED_CAST")
                    QuickReplyItemRenderer(
                        presets.value, true, editor.scope, editor.sync, true,
                        editor.pendingAction as MutableState<Boolean>, busy, editor.generation,
                        editor.activeGeneration as MutableState<Boolean>, editor.field, target, viewModel, open, failed, index,
                    )
                }
                QuickReplyRow(index, presets.value[index], presets)
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                draft, { draft = it }, Modifier.weight(1f),
                placeholder = { Text(stringResource(R.string.remote_input_quick_reply_hint)) }, singleLine = true,
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = ThemeColors.textPrimary, unfocusedTextColor = ThemeColors.textPrimary,
                    focusedPlaceholderColor = ThemeColors.textSecondary, unfocusedPlaceholderColor = ThemeColors.textSecondary,
                ),
            )
            SelectorButton(stringResource(R.string.remote_input_quick_reply_add), {
                if (viewModel.addQuickReply(draft)) draft = ""
            }, enabled = draft.isNotBlank() && presets.value.size < 16)
        }
    }
    }
}

/**
 * The touchpad: sliding a finger moves the host's pointer by as much (the pad spans the whole screen), a tap
 * clicks where it is, a long press then slide drags with the left button held, the strip on the right scrolls, and
 * the two buttons click left and right.
 */
@Composable
private fun TouchpadPanel(viewModel: ControllerViewModel) {
    val pointer = remember { mutableStateOf(Offset(0.5f, 0.5f)) }
    val size = remember { mutableStateOf(IntSize(1, 1)) }
    val density = LocalDensity.current
    val onPointerMove = rememberUpdatedState<(Offset) -> Unit> { delta ->
        val width = size.value.width.coerceAtLeast(1)
        val height = size.value.height.coerceAtLeast(1)
        val next = Offset(
            (pointer.value.x + delta.x / width).coerceIn(0f, 1f),
            (pointer.value.y + delta.y / height).coerceIn(0f, 1f),
        )
        pointer.value = next
        viewModel.sendPointerMove(next.x.toDouble(), next.y.toDouble())
    }
    val active = rememberUpdatedState(true)
    val noRect = rememberUpdatedState<ViewportRect?>(null)
    val move = remember(viewModel) {
        pointerMoveHandler("pointer", active, onPointerMove, noRect, noRect, { size.value }, viewModel)
    }
    val scroll = remember(viewModel, density) {
        pointerScrollHandler("pointer", viewModel, density, pointer, noRect, noRect) { size.value }
    }
    val click = { button: String -> viewModel.sendTouchGesture(pointer.value.x.toDouble(), pointer.value.y.toDouble(), button) }
    // The long press's left-button press at the pointer (PointerStateUpdater, "pointer" mode); held: whether it went out.
    val held = remember { mutableStateOf(false) }
    val press = remember(viewModel) {
        val noHitRect = mutableStateOf<ViewportRect?>(null)
        PointerStateUpdater("pointer", viewModel, mutableStateOf<Any?>(null), pointer, noHitRect, noHitRect, { size.value }, held)
    }
    val padLabel = stringResource(R.string.remote_input_touchpad)
    val scrollLabel = stringResource(R.string.remote_input_scroll)
    Column(Modifier.fillMaxWidth().padding(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(Modifier.fillMaxWidth().height(200.dp), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Box(
                Modifier.weight(1f).fillMaxHeight()
                    .background(ThemeColors.backgroundLight, RoundedCornerShape(12.dp))
                    .onSizeChanged { size.value = it }
                    .semantics { contentDescription = padLabel }
                    .pointerInput(viewModel) { detectTapGestures(onTap = { click("left") }) }
                    .pointerInput(viewModel) { detectDragGestures { change, delta -> move(change.position, delta) } }
                    .pointerInput(viewModel) {
                        detectDragGesturesAfterLongPress(
                            onDragStart = { press.invoke(it) },
                            onDragEnd = { viewModel.sendPointerEvent("left", pointer.value.x.toDouble(), pointer.value.y.toDouble(), false) },
                            onDragCancel = { viewModel.sendPointerEvent("left", pointer.value.x.toDouble(), pointer.value.y.toDouble(), false) },
                        ) { change, delta -> move(change.position, delta) }
                    },
            )
            Box(
                Modifier.width(40.dp).fillMaxHeight()
                    .background(ThemeColors.backgroundLight, RoundedCornerShape(12.dp))
                    .semantics { contentDescription = scrollLabel }
                    // Dragging down scrolls the page down, as a wheel turned towards the user.
                    .pointerInput(viewModel) { detectVerticalDragGestures { change, delta -> scroll(change.position, -delta) } },
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SelectorButton(stringResource(R.string.remote_input_left_click), { click("left") }, modifier = Modifier.weight(1f))
            SelectorButton(stringResource(R.string.remote_input_right_click), { click("right") }, modifier = Modifier.weight(1f))
        }
    }
}

/** The modifier's accessibility text: the string [id] formatted with [args] (the quick-reply row's buttons). */
@Composable
internal fun Modifier.rememberFormattedText(id: Int, vararg args: Any): Modifier {
    val text = stringResource(id, *args)
    return semantics { contentDescription = text }
}
