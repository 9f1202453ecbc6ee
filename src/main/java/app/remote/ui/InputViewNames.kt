package app.remote.ui

import android.os.IBinder

// The input views under the names StateUpdater2 gives them (it creates and releases them as AndroidView's factory
// and onRelease), and its names for their members.

/** The text editor's view: [EditorInputView]. */
internal typealias KeyboardInputView = EditorInputView

/** The key-by-key input view: [ImeInputView]. */
internal typealias ImeAnchorView = ImeInputView

/** The panel that a choice opens: [PanelMode]. Guess: the one panel type the first commit has. */
typealias PanelChoice = PanelMode

/** A released editor takes no edits and shows no keyboard: [EditorInputView.readOnly]. */
internal var EditorInputView.released: Boolean
    get() = readOnly
    set(value) { readOnly = value }

/** The editor's edit listener ([EditorInputView.onEdit]). */
internal var EditorInputView.textListener: (Any?) -> Any?
    get() = { onEdit(it!!) }
    set(value) { onEdit = { value(it) } }

/** The editor's done listener ([EditorInputView.onDone]). */
internal var EditorInputView.keyListener: () -> Unit
    get() = onDone
    set(value) { onDone = value }

/** A released key-by-key view takes no text: [ImeInputView.textInputDisabled]. */
internal var ImeInputView.released: Boolean
    get() = textInputDisabled
    set(value) { textInputDisabled = value }

/** Whether the IME is to be shown (restarted) on the view: [ImeInputView.inputRequested]. */
internal var ImeInputView.showPending: Boolean
    get() = inputRequested
    set(value) { inputRequested = value }

/** The queued show: [ImeInputView.restartTask]. */
internal val ImeInputView.showRunnable: Runnable get() = restartTask

/** The view's input generation; a connection made under an older one is inactive: [ImeInputView.sessionId]. */
internal var ImeInputView.generation: Int
    get() = sessionId
    set(value) { sessionId = value }

/** The window token last attached, kept for a hide after the detach: [ImeInputView.attachedWindowToken]. */
internal var ImeInputView.lastWindowToken: IBinder?
    get() = attachedWindowToken
    set(value) { attachedWindowToken = value }

/** The view's text listener ([ImeInputView.onText]): true when the text went out. */
internal var ImeInputView.textListener: (Any?) -> Any?
    get() = { onText(it as String) }
    set(value) { onText = { value(it) as Boolean } }

/** The view's key listener ([ImeInputView.onKey]). */
internal var ImeInputView.keyListener: (Any?) -> Any?
    get() = { onKey(it as String) }
    set(value) { onKey = { value(it) } }

/** The input views' idle listeners, by [kind], that a released view gets: 2 takes an edit, 27 refuses a text, 28 takes a key. */
class InputCallbacks(private val kind: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = if (kind == 27) false else Unit
}
