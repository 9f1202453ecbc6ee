/*
 * Turns one callable object into two jobs, chosen by a private kind code. Kind 0 sets up a
 * ComposingTextView editor, and kind 1 adds one lazy-list item per session. Each public
 * constructor fixes the kind and fills every lateinit field. The content and extra fields hold
 * values that depend on the kind, and invoke casts them back. Both kinds pass the same scope,
 * SyncEngine, view model, MutableState holders and flags to the objects they create, so all of
 * those objects share that state.
 */
package app.remote.ui

import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import kotlinx.coroutines.CoroutineScope
import com.obdavan.remote.controller.ControllerViewModel

/**
 * The primary constructor is private and sets only kind. Only the two secondary constructors can
 * build an instance, each with kind 0 or 1.
 */
class DeviceRowContent private constructor(private val kind: Int) : (Any?) -> Unit {
    private lateinit var scope: CoroutineScope
    private lateinit var listener: SyncEngine
    private var editable = false
    private lateinit var enabledState: MutableState<Long>
    private var durationMillis = 0L
    private lateinit var visibleState: MutableState<TextFieldValue>
    private lateinit var callbacks: RemoteInputTarget
    private lateinit var viewModel: ControllerViewModel
    /**
     * Holds the title String for kind 0 and the session List for kind 1.
     */
    private lateinit var content: Any
    /**
     * Holds a RemoteImeState for kind 0 and a MutableState for kind 1.
     */
    private lateinit var extra: Any
    private var confirmed = false
    private lateinit var busyState: MutableState<ImeAction?>

    /**
     * Kind 0: restoreFocus is stored as visibleState and initialText as busyState.
     */
    constructor(
        title: String,
        durationMillis: Long,
        callbacks: RemoteInputTarget,
        viewModel: ControllerViewModel,
        listener: SyncEngine,
        contentState: RemoteImeState,
        enabledState: MutableState<Long>,
        restoreFocus: MutableState<TextFieldValue>,
        scope: CoroutineScope,
        editable: Boolean,
        initialText: MutableState<ImeAction?>,
        confirmed: Boolean,
    ) : this(0) {
        this.scope = scope
        this.listener = listener
        this.editable = editable
        this.enabledState = enabledState
        this.durationMillis = durationMillis
        this.visibleState = restoreFocus
        this.callbacks = callbacks
        this.viewModel = viewModel
        this.content = title
        this.extra = contentState
        this.confirmed = confirmed
        this.busyState = initialText
    }

    /**
     * Kind 1: content holds the session list and extra a MutableState.
     */
    constructor(
        list: List<*>,
        scope: CoroutineScope,
        listener: SyncEngine,
        editable: Boolean,
        enabledState: MutableState<Long>,
        durationMillis: Long,
        restoreFocus: MutableState<TextFieldValue>,
        callbacks: RemoteInputTarget,
        viewModel: ControllerViewModel,
        confirmed: Boolean,
        initialText: MutableState<ImeAction?>,
        contentState: MutableState<*>,
    ) : this(1) {
        this.scope = scope
        this.listener = listener
        this.editable = editable
        this.enabledState = enabledState
        this.durationMillis = durationMillis
        this.visibleState = restoreFocus
        this.callbacks = callbacks
        this.viewModel = viewModel
        this.content = list
        this.extra = contentState
        this.confirmed = confirmed
        this.busyState = initialText
    }

    override fun invoke(p1: Any?) {
        when (kind) {
            0 -> {
                val title = content as String
                val contentState = extra as RemoteImeState
                // Passing an argument of the wrong type for the kind throws ClassCastException at
                // these casts.
                val panel = p1 as ComposingTextView
                panel.contentDescription = title
                // The editor's sync is the one the view model drains before a pointer press.
                viewModel.imeSync = listener
                // Each call installs a new edit handler built from the current fields. The
                // unchecked cast lets it be stored as a plain (Any) -> Unit.
                @Suppress("UNCHECKED_CAST")
                panel.onEdit = (
                    TextFieldUpdateHandler(
                        durationMillis,
                        callbacks,
                        viewModel,
                        listener,
                        contentState,
                        panel,
                        enabledState,
                        visibleState,
                        scope,
                        editable,
                        busyState,
                    )
                ) as (Any) -> Unit
                // The done handler gets the same state holders as the edit handler, so both act on
                // one visibleState, busyState and enabledState.
                @Suppress("UNCHECKED_CAST")
                panel.onDone = (
                    ShowDialogAction(
                        confirmed,
                        visibleState,
                        viewModel,
                        scope,
                        listener,
                        editable,
                        durationMillis,
                        callbacks,
                        busyState,
                        enabledState,
                    )
                ) as () -> Unit
                // Runs after both handlers are installed and pushes the current text value into
                // the panel.
                panel.applyState(visibleState.value as TextFieldValue)
            }

            else -> {
                // The cast to List<Pair<String, String>> below is unchecked, so element types are
                // not verified here.
                val sessions = content as List<*>
                val value = extra as MutableState<*>
                val listScope = p1 as LazyListScope
                // Items are added by position with no key. Each row builds its own
                // SessionItemContent but receives the same shared state objects.
                listScope.items(sessions.size) { index ->
                    @Suppress("UNCHECKED_CAST")
                    SessionItemContent(
                        sessions as List<Pair<String, String>>,
                        scope,
                        listener,
                        editable,
                        enabledState,
                        durationMillis,
                        visibleState,
                        callbacks,
                        viewModel,
                        confirmed,
                        busyState,
                        value,
                    ).Content(this, index)
                }
            }
        }
    }
}
