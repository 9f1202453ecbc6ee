/*
 * Runs one of several callbacks chosen by index, with the two MutableState slots holding different
 * types per branch. Every branch casts without checks, so each index must be paired with states of
 * the matching types.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import app.ui.IndexedItems
import app.remote.session.ControllerState
import com.obdavan.remote.controller.reminder.ReminderFunctionDispatcher

// Callback shared by several screens; [index] selects what it does with the two states.
class FieldUpdater(
    private val textState: MutableState<Any?>,
    private val errorState: MutableState<Any?>,
    private val index: Int,
) : Function1<Any, Any> {

    override fun invoke(a0: Any): Any = when (index) {
        // Strips prefix from the text that follows an optional leading marker character, or
        // returns false and leaves state alone when there is no match. The new text always starts
        // with the marker. For example, marker plus "hello" with prefix "he" gives marker plus
        // "llo", paired with 2 + 1 - 1 = 2; plain "hello" pairs with 1.
        0 -> (a0 as String).let { prefix ->
            val text = (textState.value as TextFieldValue).text
            val marked = if (text.startsWith("\u2063")) 1 else 0
            val raw = text.removePrefix("\u2063")
            val replacement = if (!raw.startsWith(prefix)) {
                null
            } else {
                ("\u2063" + raw.removePrefix(prefix)) to (prefix.length + marked - 1)
            }
            if (replacement == null) {
                false
            } else {
                // Selection and composition are each mapped through adjustSelection with the
                // replacement pair; a composition that comes out collapsed is dropped.
                val newSelection = replacement.adjustSelection((textState.value as TextFieldValue).selection)
                var newComposition: TextRange? = null
                val composition = (textState.value as TextFieldValue).composition
                if (composition != null) {
                    val adjusted = replacement.adjustSelection(composition)
                    if (!adjusted.collapsed) {
                        newComposition = adjusted
                    }
                }
                textState.value = TextFieldValue(replacement.first, newSelection, newComposition)
                (errorState.value as EditorInputView?)?.applyState(textState.value as TextFieldValue)
                true
            }
        }
        // The stored predicate runs only while the flag is true; otherwise the input is rejected
        // with false.
        1 -> (a0 as String).let { text ->
            if (!(textState.value as Boolean)) false
            else (errorState.value as (String) -> Boolean)(text)
        }
        2 -> (a0 as String).let { text ->
            if (textState.value as Boolean) (errorState.value as (String) -> Any?)(text)
            Unit
        }
        // Indexes 3 and 4 do the same thing: store the flag and clear the other state.
        3 -> (a0 as Boolean).let {
            textState.value = it
            errorState.value = null
            Unit
        }
        4 -> (a0 as Boolean).let {
            textState.value = it
            errorState.value = null
            Unit
        }
        else -> (a0 as Int).let {
            val layout = (textState.value as ControllerState).layout
            if (layout != null) {
                // Extra rows come before regular rows; each row is joined into one string with
                // trailing spaces trimmed. A null layout leaves errorState unchanged.
                val rows = layout.extraRows + layout.rows
                errorState.value = IndexedItems(
                    it,
                    rows.map { row ->
                        (row as List<*>).joinToString("", transform = ReminderFunctionDispatcher(25)).trimEnd(' ')
                    },
                )
            }
            Unit
        }
    }
}
