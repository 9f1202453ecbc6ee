package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import com.obdavan.remote.controller.ControllerViewModel
import kotlinx.coroutines.CoroutineScope

internal class TextFieldUpdateHandler(
    val generation: Long,
    val host: RemoteInputTarget?,
    val viewModel: ControllerViewModel,
    val ime: ImeState?,
    val flags: RemoteImeState,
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
        if (composition == null && text.length == 0 && ime != null && (ime.hasPending() || ime.buffer.length > 0 || ime.suspended) && !flags.busy) {
            state.value = initialImeValue()
            ime.onInput("", null, false)
            editor.applyState(state.value)
            // The emptied field is a backspace on the marker: it goes out after the pending text (a guess from the
            // branch; the first commit names the action dismissKeyboard).
            launchPanelEffect(scope, ime, active, generation, host, viewModel, pendingAction, activeGeneration) { viewModel.sendActionIfAllowed("backspace") }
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
                if (ime.onInput(text.removePrefix("\u2063"), committedPrefix?.text, composition != null)) {
                    state.value = value
                    return@run
                }
            }
            // After the prefix is sent, the field keeps the marker plus the composing tail, with
            // ranges shifted by the start - 1 offset.
            if (committedPrefix != null && viewModel.sendText(committedPrefix.text)) {
                state.value = TextFieldValue(
                    text = committedPrefix.retainedText,
                    selection = committedPrefix.shiftTextRangeByOffset(value.selection),
                    composition = composition?.let { committedPrefix.shiftTextRangeByOffset(it) },
                )
                return@run
            }
            // The outcome's given values were lost to the defaults mask: backspace for an emptied field and a reset
            // after sent text are guesses from the branches.
            val outcome = when {
                hasComposition -> EditOutcome()
                text.isEmpty() -> EditOutcome(action = "backspace", resetState = true)
                else -> text.replace("\u2063", "")
                    .takeIf(String::isNotEmpty)
                    ?.let { EditOutcome(it, resetState = true) }
                    ?: EditOutcome()
            }
            // With no text to send, sent counts as true so a reset can still apply.
            val sent = outcome.text?.let(viewModel::sendText) ?: true
            outcome.action?.let(viewModel::sendActionIfAllowed)
            state.value = if (outcome.resetState && sent) initialImeValue() else value
        }
        editor.applyState(state.value)
    }
}

/** The editor's initial value: the U+2063 marker alone, with the cursor after it (as EditorInputView.reset). */
internal fun initialImeValue(): TextFieldValue = TextFieldValue("\u2063", TextRange(1, 1))

/**
 * [range] of the full field as a range of [CommittedPrefix.retainedText]: the committed text before the marker is
 * gone, so indexes move back by [CommittedPrefix.removedUtf16], within the retained text.
 */
internal fun CommittedPrefix.shiftTextRangeByOffset(range: TextRange): TextRange = TextRange(
    (range.start - removedUtf16).coerceIn(0, retainedText.length),
    (range.end - removedUtf16).coerceIn(0, retainedText.length),
)
