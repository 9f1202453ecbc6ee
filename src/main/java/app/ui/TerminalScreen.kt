package app.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import app.controller.actions.ControllerAction
import app.haptics.ActionHaptics
import app.login.ActionDispatcher
import app.remote.ui.FetchStep
import app.remote.ui.LifecycleStateObserver
import app.remote.ui.TerminalSessionLambda
import app.remote.ui.TitleBar
import app.remote.ui.terminalCommandBookUpdate
import app.terminal.CharInput
import app.terminal.CloseAction
import app.terminal.InputEvent
import app.terminal.KeyInput
import app.terminal.PasteWriter
import app.terminal.SessionStatus
import app.terminal.SwitchAction
import app.terminal.TerminalRun
import app.terminal.TerminalScreenSnapshot
import app.terminal.TerminalSession
import app.terminal.TerminalTab
import com.obdavan.remote.controller.ControllerViewModel
import com.obdavan.remote.controller.R
import com.obdavan.remote.controller.terminal.TerminalCommandBookData
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore
import kotlin.math.roundToInt
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The terminal's parts: its page (TerminalPage, SessionPanel and the parts it draws), and the rows of its command
 * book sheet (CommandSheetContent): a section caption with an optional action, and a command row that sends its
 * command, with optional move-up and delete buttons.
 */
internal object TerminalScreen {
    /** Section title; with a subtitle, that text is a button that runs action (e.g. clearing the recent commands). */
    @JvmStatic
    @Composable
    fun Caption(title: String, subtitle: String?, action: () -> Unit) {
        Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = ThemeColors.keyBarText, fontSize = 13.sp)
            if (subtitle != null) {
                TextButton(onClick = action) { Text(subtitle, color = ThemeColors.keyBarHighlight, fontSize = 13.sp) }
            }
        }
    }

    /** One command: tapping it hands the command to onSelect; moveUp and delete show their buttons only when given. */
    @JvmStatic
    @Composable
    fun ActionButton(text: String, onSelect: (String) -> Unit, moveUp: (() -> Unit)? = null, delete: (() -> Unit)? = null) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                text,
                Modifier.weight(1f).clickable { onSelect(text) }.padding(vertical = 10.dp),
                color = ThemeColors.terminalText,
                fontSize = 15.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (moveUp != null) {
                IconButton(onClick = moveUp) { Icon(Icons.Filled.KeyboardArrowUp, null, tint = ThemeColors.keyBarText) }
            }
            if (delete != null) {
                IconButton(onClick = delete) { Icon(Icons.Filled.Delete, null, tint = ThemeColors.keyBarText) }
            }
        }
    }

    /**
     * One terminal line as text for ThumbnailGridContent; with [cursorColumn] the cell at that column is drawn in the
     * cursor colours (a line shorter than the cursor column is padded with spaces up to it).
     */
    fun buildLine(line: TerminalRun, cursorColumn: Int?): AnnotatedString = buildAnnotatedString {
        val text = line.text
        if (cursorColumn == null || cursorColumn < 0) {
            append(text)
            return@buildAnnotatedString
        }
        val padded = if (text.length <= cursorColumn) text.padEnd(cursorColumn + 1) else text
        append(padded, 0, cursorColumn)
        withStyle(SpanStyle(color = TerminalColors.cursorForeground, background = TerminalColors.cursorBackground)) {
            append(padded[cursorColumn])
        }
        append(padded, cursorColumn + 1, padded.length)
    }

    // ---- the terminal page: the entry router's TERMINAL page of a host ----

    /** Where the terminal's font size is kept (a guess: the first commit names no file or key). */
    private const val PREFERENCES = "codow-terminal-v1"
    private const val FONT_SIZE = "font-size"

    /**
     * The terminal of host [hostId] ([title] its name): its tabs, screen, keys and input over the view model's
     * terminal lane ([ControllerViewModel.openTerminal]); until one reaches the host, why it cannot open. Leaving the
     * page detaches the terminal (TerminalSessionLambda), which keeps running on the host.
     */
    @JvmStatic
    @Composable
    fun TerminalPage(viewModel: ControllerViewModel, hostId: String, title: String, onBack: () -> Unit) {
        val opened = remember(hostId) { mutableStateOf(viewModel.openTerminal(hostId)) }
        LaunchedEffect(hostId) {
            if (opened.value != null) return@LaunchedEffect
            // Guess: as the terminal of the first commit opens its own session to the host, a host with no live
            // session is connected, and the terminal opens once its lane is bound.
            viewModel.startRemoteControl(hostId)
            while (opened.value == null) {
                delay(300)
                opened.value = viewModel.openTerminal(hostId)
            }
        }
        val terminal = opened.value
        Column(Modifier.fillMaxSize().background(ThemeColors.background)) {
            TitleBar(title, onBack)
            if (terminal == null) {
                Text(
                    stringResource(R.string.terminal_not_connected),
                    Modifier.padding(20.dp),
                    color = ThemeColors.textSecondary,
                    fontSize = 14.sp,
                )
                return@Column
            }
            DisposableEffect(terminal) {
                onDispose { viewModel.viewModelScope.launch { TerminalSessionLambda(terminal, null, 15).invoke(this) } }
            }
            SessionPanel(title, terminal, onBack, Modifier.weight(1f), hostId, viewModel.terminalCommandBook)
        }
    }

    /**
     * One terminal session's body: the tab strip, the screen (sized to the page), the key bar, the input line, the font
     * size and the command book. Typed text goes to the shell as it is typed ([PasteWriter]); a key sends it on.
     */
    @JvmStatic
    @Composable
    fun SessionPanel(
        title: String,
        terminal: TerminalSession,
        onBack: () -> Unit,
        modifier: Modifier,
        hostKey: String,
        commandBook: TerminalCommandBookStore,
    ) {
        val context = LocalContext.current
        val state by terminal.state.collectAsState()
        val scope = rememberCoroutineScope()
        val lifecycle = LocalLifecycleOwner.current.lifecycle
        val size = remember(terminal) { mutableStateOf<Pair<Int, Int>?>(null) }
        val draft = remember(terminal) { mutableStateOf("") }
        val writer = remember(terminal) { mutableStateOf(PasteWriter()) }
        val bookOpen = remember { mutableStateOf(false) }
        val changeCount = remember { mutableStateOf(0) }
        val renaming = remember { mutableStateOf<TerminalTab?>(null) }
        val adding = remember { mutableStateOf<String?>(null) }
        val exitedShown = remember(terminal) { mutableStateOf(true) }
        val preferences = remember { context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE) }
        val fontSize = remember { mutableStateOf(preferences.getFloat(FONT_SIZE, 13f)) }
        // The host's tab list first; the terminal opens once the screen knows its size.
        LaunchedEffect(terminal) { FetchStep(0, Pair(null, terminal)) }
        // Stopped, the terminal detaches; started again, it re-attaches at the last size (LifecycleStateObserver).
        DisposableEffect(lifecycle, terminal) {
            val observer = LifecycleStateObserver(scope, terminal, size)
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        val send: (InputEvent) -> Unit = { event -> sendDraft(writer.value, terminal, commandBook, hostKey, draft, writer, event) }
        Column(modifier.fillMaxWidth().background(ThemeColors.terminalBackground)) {
            SessionTabs(
                state.tabs, state.activeId, terminal.isConnected(),
                { id -> terminal.enqueueAction(SwitchAction(id)) }, ActionDispatcher(terminal)::invoke,
                { id -> renaming.value = state.tabs.firstOrNull { it.id == id } }, state.tabs.size,
            )
            (state.blockedReason ?: state.occupant)?.let { Text(it, Modifier.padding(8.dp), color = ThemeColors.keyBarHighlight, fontSize = 13.sp) }
            if (state.phase == SessionStatus.EXITED && exitedShown.value) {
                Row(Modifier.fillMaxWidth().padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.terminal_exited, state.exitCode ?: 0),
                        Modifier.weight(1f), color = ThemeColors.textSecondary, fontSize = 13.sp,
                    )
                    TextButton(onClick = {
                        setEnabled(exitedShown, false)
                        terminal.requestOpen()
                    }) { Text(stringResource(R.string.terminal_reopen), color = ThemeColors.keyBarHighlight) }
                }
            }
            Box(Modifier.weight(1f).fillMaxWidth()) {
                TerminalView(
                    state.screen, getFontSize(fontSize),
                    { measured ->
                        val first = size.value == null
                        size.value = measured
                        if (first) terminal.applySize(measured.first, measured.second) else terminal.resize(measured.first, measured.second)
                    },
                    { next -> saveFontSize(preferences, fontSize, next) },
                    state.activeId.orEmpty(), terminal.isConnected(), {},
                )
            }
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 4.dp)) {
                KeyButton("Esc") { send(KeyInput("escape")) }
                KeyButton("Tab") { send(KeyInput("tab")) }
                KeyButton("Ctrl+C") { send(CharInput('c')) }
                KeyButton("↑") { send(KeyInput("up")) }
                KeyButton("↓") { send(KeyInput("down")) }
                KeyButton("←") { send(KeyInput("left")) }
                KeyButton("→") { send(KeyInput("right")) }
                KeyButton("⌫") { send(KeyInput("backspace")) }
                KeyButton(stringResource(R.string.command_memory_command_book)) {
                    changeCount.value++
                    bookOpen.value = true
                }
            }
            SessionList(draft.value, { send(KeyInput("enter")) }) { typed ->
                // The draft goes to the shell as typed: only its change is sent (replaceDraft).
                if (writer.value.replaceDraft(typed, terminal::send)) draft.value = typed
            }
            FontSizeControl(
                getFontSize(fontSize),
                { saveFontSize(preferences, fontSize, (getFontSize(fontSize) - 1).roundToInt().toFloat().coerceIn(9f, 24f)) },
                { saveFontSize(preferences, fontSize, (getFontSize(fontSize) + 1).roundToInt().toFloat().coerceIn(9f, 24f)) },
            )
        }
        if (bookOpen.value) {
            val book = remember(changeCount.value) { commandBook.current }
            Dialog(onDismissRequest = { bookOpen.value = false }) {
                // A mid grey, so the sheet's light command rows and its dark captions both read on it.
                Column(Modifier.fillMaxWidth().background(ThemeColors.accentGreen, RoundedCornerShape(16.dp))) {
                    TextButton(onClick = {
                        bookOpen.value = false
                        adding.value = ""
                    }, Modifier.padding(horizontal = 8.dp)) { Text(stringResource(R.string.command_memory_add_tip), color = ThemeColors.keyBarText) }
                    CommandSheetContent(
                        context, book.history[hostKey].orEmpty(), commandBook, hostKey, book.snippets, emptyList(), draft.value,
                        changeCount,
                    ) { command ->
                        // A chosen command is typed into the line and run (ControllerAction kind 12, then enter).
                        bookOpen.value = false
                        ControllerAction(command.removePrefix(draft.value), writer.value, terminal, draft, 12).invoke()
                        send(KeyInput("enter"))
                    }.invoke(this)
                }
            }
        }
        adding.value?.let { typed ->
            // A new global snippet (CommandBookAction kind 9: a clean command, not listed yet, at most 24 of them).
            val text = remember { mutableStateOf(typed) }
            val position = remember(changeCount.value) { commandBook.current.snippets.size }
            AlertDialog(
                onDismissRequest = { adding.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        if (commandBook.update { app.remote.ui.CommandBookAction(text.value, 9).invoke(it) as TerminalCommandBookData? }) changeCount.value++
                        adding.value = null
                    }) { Text(stringResource(R.string.terminal_add)) }
                },
                text = { Column { CommandDialogContent(false, context, TerminalTab("", null, "", false, null, position), text, position) } },
            )
        }
        renaming.value?.let { tab ->
            val name = remember(tab.id) { mutableStateOf(tab.name.orEmpty()) }
            val error = remember(tab.id) { mutableStateOf<Any?>(null) }
            AlertDialog(
                onDismissRequest = { renaming.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        ControllerAction(terminal, tab, name, error, 13).invoke()
                        renaming.value = null
                    }) { Text(stringResource(R.string.terminal_rename)) }
                },
                dismissButton = {
                    TextButton(onClick = {
                        terminal.enqueueAction(CloseAction(tab.id))
                        renaming.value = null
                    }) { Text(stringResource(R.string.terminal_close_tab)) }
                },
                text = { Column { CommandDialogContent(true, context, tab, name, state.tabs.indexOf(tab)) } },
            )
        }
    }

    /** The input line: the draft ([draft], as [onTyping] hears each change) and the send key ([onSend], enter). */
    @JvmStatic
    @Composable
    fun SessionList(draft: String, onSend: () -> Unit, onTyping: (String) -> Unit) {
        val context = LocalContext.current
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.weight(1f).heightIn(min = 40.dp).background(ThemeColors.fieldBackground, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                if (draft.isEmpty()) {
                    Text(context.getString(R.string.command_memory_input_label), color = ThemeColors.textSecondary, fontSize = 14.sp, maxLines = 1)
                }
                BasicTextField(
                    draft, onTyping,
                    Modifier.fillMaxWidth().semantics { contentDescription = context.getString(R.string.command_memory_input_label) },
                    textStyle = TextStyle(color = ThemeColors.terminalText, fontSize = 14.sp),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                    keyboardActions = KeyboardActions(onSend = { onSend() }),
                )
            }
            TextButton(onClick = onSend) { Text(stringResource(R.string.terminal_enter), color = ThemeColors.keyBarHighlight) }
        }
    }

    /** The tab strip: each tab switches to it ([onSwitch]); a long press renames or closes it ([onEdit]); "+" opens one. */
    @OptIn(ExperimentalFoundationApi::class)
    @JvmStatic
    @Composable
    fun SessionTabs(
        tabs: List<TerminalTab>,
        activeId: String?,
        enabled: Boolean,
        onSwitch: (String) -> Unit,
        onNew: () -> Unit,
        onEdit: (String) -> Unit,
        count: Int,
    ) {
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
            tabs.sortedBy { it.position }.forEachIndexed { index, tab ->
                val label = tab.name ?: tab.title.ifEmpty { "${index + 1}" }
                Text(
                    label,
                    Modifier
                        .padding(4.dp)
                        .background(if (tab.id == activeId) ThemeColors.keyBarBorder else ThemeColors.keyBarBackground, RoundedCornerShape(8.dp))
                        .combinedClickable(enabled = enabled, onLongClick = { onEdit(tab.id) }) { onSwitch(tab.id) }
                        .padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (tab.exited) ThemeColors.textSecondary else ThemeColors.terminalText,
                    fontSize = 13.sp,
                    maxLines = 1,
                )
            }
            TextButton(onClick = onNew, enabled = enabled) {
                Text(if (count == 0) stringResource(R.string.terminal_new_tab) else "+", color = ThemeColors.keyBarHighlight)
            }
        }
    }

    /**
     * The screen of the terminal: its lines with the cursor (ThumbnailGridContent), sized in cells of [fontSize];
     * [onSize] hears the columns and rows that fit, a pinch changes the size ([onFontSize]) while [enabled].
     */
    @JvmStatic
    @Composable
    fun TerminalView(
        snapshot: TerminalScreenSnapshot?,
        fontSize: Float,
        onSize: (Pair<Int, Int>) -> Unit,
        onFontSize: (Float) -> Unit,
        key: String,
        enabled: Boolean,
        onTap: (Boolean) -> Unit,
    ) {
        val context = LocalContext.current
        val density = LocalDensity.current
        val view = LocalView.current
        val scope = rememberCoroutineScope()
        val measurer = rememberTextMeasurer()
        val style = TextStyle(color = ThemeColors.terminalForeground, fontSize = fontSize.sp, fontFamily = FontFamily.Monospace)
        val scale = remember { mutableStateOf(fontSize) }
        scale.value = fontSize
        val onScale = rememberUpdatedState(onFontSize) as State<(Float) -> Unit>
        val pinned = remember { mutableStateOf(false) }
        val first = remember { mutableStateOf(false) }
        val last = remember { mutableStateOf(false) }
        val zoom = remember { mutableStateOf(false) }
        LaunchedEffect(first.value) { if (first.value) { onTap(true); first.value = false } }
        BoxWithConstraints(
            Modifier.fillMaxSize().background(ThemeColors.terminalBackground).padding(4.dp).then(
                if (enabled) Modifier.pointerInput(Unit) {
                    awaitEachGesture { with(PinchZoomCollector(scale, mutableStateOf(onScale.value))) { collect() } }
                } else Modifier,
            ),
        ) {
            ThumbnailGridContent(
                measurer, context, snapshot, ActionHaptics(view), key, pinned, style, first, last, zoom, density, onSize,
                fontSize * 1.3f, scope,
            )
        }
    }

    /** The font size's step buttons around its value. */
    @JvmStatic
    @Composable
    fun FontSizeControl(fontSize: Float, onDecrease: () -> Unit, onIncrease: () -> Unit) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onDecrease, enabled = fontSize > 9f) { Text("A-", color = ThemeColors.keyBarHighlight) }
            Text("${fontSize.roundToInt()}", color = ThemeColors.terminalText, fontSize = 13.sp)
            TextButton(onClick = onIncrease, enabled = fontSize < 24f) { Text("A+", color = ThemeColors.keyBarHighlight) }
        }
    }

    @Composable
    private fun KeyButton(label: String, onClick: () -> Unit) {
        Text(
            label,
            Modifier.padding(3.dp).background(ThemeColors.keyBarBackground, RoundedCornerShape(6.dp))
                .clickable(role = Role.Button, onClick = onClick).padding(horizontal = 10.dp, vertical = 8.dp),
            color = ThemeColors.terminalText,
            fontSize = 13.sp,
        )
    }

    /**
     * Sends what the draft still holds ([PasteWriter.replaceDraft]) and then [event]; the shell's line then has it, so
     * the draft starts over (a new writer). An enter keeps the line in the host's recent commands of the command book.
     */
    @JvmStatic
    fun sendDraft(
        writer: PasteWriter,
        terminal: TerminalSession,
        commandBook: TerminalCommandBookStore,
        hostKey: String,
        draft: MutableState<String>,
        writerState: MutableState<PasteWriter>,
        event: InputEvent,
    ) {
        val line = draft.value
        if (!writer.replaceDraft(line, terminal::send) || !terminal.send(listOf(event))) return
        if (event == KeyInput("enter")) commandBook.update { terminalCommandBookUpdate(it, line, line, hostKey) }
        draft.value = ""
        writerState.value = PasteWriter()
    }

    @JvmStatic
    fun getFontSize(state: MutableState<Float>): Float = state.value

    /** Shows [size] and keeps it for the next terminal. */
    @JvmStatic
    fun saveFontSize(preferences: SharedPreferences, state: MutableState<Float>, size: Float) {
        state.value = size
        preferences.edit().putFloat(FONT_SIZE, size).apply()
    }

    @JvmStatic
    fun setEnabled(state: MutableState<Boolean>, enabled: Boolean) {
        state.value = enabled
    }

    /** Reads the name typed into a terminal tab's rename field (ControllerAction's rename). */
    object AnsiParser {
        private val escapeSequence = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")

        /**
         * The name without escape sequences and control characters, trimmed, and whether it can be sent: at most 64
         * characters (the limit is a guess; no caller names one). A blank name gives null, the tab's default name.
         */
        fun finishParsing(text: String): Pair<Boolean, String?> {
            val cleaned = text.replace(escapeSequence, "").filterNot { it.isISOControl() }.trim()
            return Pair(cleaned.length <= 64, cleaned.ifEmpty { null })
        }
    }
}
