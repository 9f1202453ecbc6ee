/*
 * Appends picked text to the draft in textState and pushes the new draft to the terminal through
 * the PasteWriter, with the session's send passed along.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.terminal.PasteWriter
import app.terminal.TerminalSession

class MessageSender(
    val enabled: Boolean,
    val errorState: MutableState<Boolean>,
    val client: PasteWriter,
    val sender: TerminalSession,
    val textState: MutableState<String>
) :
    Function1<String, Unit> {
    override fun invoke(text: String) {
        // The error flag is cleared on every call, even when disabled and nothing is written.
        errorState.value = false
        if (enabled) {
            val updated: String
            // Example: draft "ls  " plus "-la" gives "ls -la"; a blank draft is replaced by the
            // text alone.
            if (!textState.value.isBlank()) {
                updated = textState.value.trimEnd() + " " + text
            } else {
                updated = text
            }
            textState.value = updated
            client.replaceDraft(updated, sender::send)
        }
    }
}
