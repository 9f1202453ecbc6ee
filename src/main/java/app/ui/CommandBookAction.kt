/*
 * Applies one edit to the command book in a TerminalCommandBookStore when invoked, so an instance
 * can be passed straight to an onClick. The action code picks the edit: 0 adds text as a snippet,
 * 1 drops the history entry keyed by text, 2 moves the snippet text one place up, and any other
 * value deletes it. Each branch hands update a lambda that returns a new state or null for no
 * change. changeCount is incremented only when update returns true, which notifies Compose readers
 * of that state.
 */
package app.ui

import androidx.compose.runtime.MutableState
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore

internal class CommandBookAction(
    private val controller: TerminalCommandBookStore?,
    private val text: String,
    private val changeCount: MutableState<Int>,
    private val action: Int,
) : () -> Unit {
    override fun invoke() {
        when (action) {
            // Save the typed command as a global snippet
            0 -> {
                val controller2 = controller
                if (controller2 != null) {
                    // A duplicate returns null, so update reports no change and the counter is
                    // left alone.
                    val saved = controller2.update { current ->
                        if (current.snippets.contains(text)) {
                            null
                        } else {
                            current.copy(snippets = current.snippets + text)
                        }
                    }
                    if (saved) {
                        changeCount.value++
                    }
                }
            }
            // Forget the remembered commands of the host whose id is in text
            1 -> {
                val controller3 = controller
                if (controller3 != null) {
                    // Reading current, writing next and persisting all happen under the store's
                    // lock (update), so no other update can land between the read and the write.
                    val updated = controller3.update { current ->
                        val hostCommands = current.history
                        // history is a map keyed by host id; minus removes that key and keeps
                        // every other host's entries.
                        val next = if (hostCommands.containsKey(text)) {
                            current.copy(history = hostCommands - text)
                        } else {
                            null
                        }
                        next
                    }
                    if (updated) {
                        changeCount.value++
                    }
                }
            }
            // Move a global snippet one place up
            2 -> {
                // Here and in the delete branch the store must be non-null; !! throws
                // NullPointerException otherwise.
                val controller4 = controller!!
                val moved = controller4.update { current ->
                    val position = current.snippets.indexOf(text)
                    // An index of -1 (absent) and an index of 0 (already first) both mean no move.
                    if (position <= 0) {
                        null
                    } else {
                        // Example: with [a, b, c] and text c, position is 2; removeAt(2) runs
                        // first as the argument, leaving [a, b], then add(1, c) yields [a, c, b].
                        current.copy(
                            snippets = current.snippets.toMutableList().apply { add(position - 1, removeAt(position)) },
                        )
                    }
                }
                if (moved) {
                    changeCount.value++
                }
            }
            // Delete a global snippet
            else -> {
                val controller5 = controller!!
                val updated = controller5.update { current ->
                    val globalCommands = current.snippets
                    val next = if (globalCommands.contains(text)) {
                        // List minus removes only the first occurrence of text.
                        current.copy(snippets = globalCommands - text)
                    } else {
                        null
                    }
                    next
                }
                if (updated) {
                    changeCount.value++
                }
            }
        }
    }
}
