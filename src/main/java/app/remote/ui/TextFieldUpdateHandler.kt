package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.input.TextFieldValue
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

class TextFieldUpdateHandler(
    val generation: Long,
    val host: RemoteInputTarget?,
    val viewModel: ControllerViewModel,
    val ime: ImeState?,
    val flags: Resources,
    val editor: EditorInputView,
    val activeGeneration: MutableState<Long>,
    val state: MutableState<TextFieldValue>,
    val scope: CoroutineScope,
    val active: Boolean,
    val pendingAction: MutableState<ImeAction?>,
) : (TextFieldValue) -> Unit {
    override fun invoke(value: TextFieldValue) {
        val composition = value.composition
        val text = value.annotatedString.text
        val hasComposition = composition != null
        // Drop updates from an editor generation that is no longer active.
        if (generation != activeGeneration.value) {
            return
        }
        // Ignore input once the host no longer matches the current connection settings.
        if (host != null && !host.matches(viewModel.connectionSettings)) {
            return
        }
        val ime = ime
        // A field emptied while the IME still has pending, buffered or suspended work resets to
        // the initial value instead of sending text, unless blocked.
        if (composition == null && text.length == 0 && ime != null && (ime.hasPending() || ime.buffer.length > 0 || ime.suspended) && !flags.blocked) {
            state.value = initialImeValue()
            ime.onInput("", null, false)
            editor.applyState(state.value)
            launchPanelEffect(scope, ime, active, generation, host, viewModel, pendingAction, activeGeneration, { dismissKeyboard(viewModel) })
            return
        }
        // Text before the composition start is committed once the U+2063 markers are stripped.
        val committedPrefix = run {
            if (composition == null) return@run null
            val start = composition.start
            val finish = composition.end
            // start of at least 1 keeps text[start - 1] below a valid index.
            if (start < 1 || start > text.length) return@run null
            if (start > finish) return@run null
            if (finish > text.length) return@run null
            val committedActual = text.substring(0, start).replace("\u2063", "")
            if (committedActual.isEmpty()) return@run null
            val lowSurrogateAtSelection = start < text.length && Character.isLowSurrogate(text[start])
            val highSurrogateBefore = Character.isHighSurrogate(text[start - 1])
            // Never split a surrogate pair at the composition start.
            if (lowSurrogateAtSelection && highSurrogateBefore) return@run null
            CommittedPrefix(start - 1, committedActual, "\u2063" + text.substring(start))
        }
        run {
            if (ime != null) {
                // When the IME takes the input, the field keeps the value as typed.
                if (ime.onInput(text.removePrefix("\u2063"), committedPrefix?.committed, composition != null)) {
                    state.value = value
                    return@run
                }
            }
            // After the prefix is sent, the field keeps the marker plus the composing tail, with
            // ranges shifted by the start - 1 offset.
            if (committedPrefix != null && viewModel.sendText(committedPrefix.committed)) {
                state.value = TextFieldValue(
                    text = committedPrefix.remaining,
                    selection = committedPrefix.shiftTextRangeByOffset(value.selection),
                    composition = composition?.let { committedPrefix.shiftTextRangeByOffset(it) },
                )
                return@run
            }
            val outcome = when {
                hasComposition -> EditOutcome(null, 7)
                text.isEmpty() -> EditOutcome(null, 1)
                else -> text.replace("\u2063", "")
                    .takeIf(String::isNotEmpty)
                    ?.let { EditOutcome(it, 2) }
                    ?: EditOutcome(null, 7)
            }
            // With no text to send, sent counts as true so a reset can still apply.
            val sent = outcome.text?.let(viewModel::sendText) ?: true
            outcome.action?.let(viewModel::sendActionIfAllowed)
            state.value = if (outcome.resetState && sent) initialImeValue() else value
        }
        editor.applyState(state.value)
    }
}
