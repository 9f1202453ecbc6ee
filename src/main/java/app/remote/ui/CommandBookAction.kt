/*
 * Packs several small callbacks into one Function1, where the integer kind fixed at construction
 * picks what invoke does with its untyped argument. Some kinds label a semantics receiver with the
 * command. Others edit an immutable TerminalCommandBookData or PairedHost and return the edited
 * copy, and the last writes the command into mutable preferences. Each branch casts its argument,
 * so passing the wrong type for a kind throws ClassCastException. In the snippet kinds, a null
 * result means nothing changed.
 */
package app.remote.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.datastore.preferences.core.MutablePreferences
import app.settings.PreferenceStore
import com.obdavan.remote.controller.terminal.TerminalCommandBookData
import com.obdavan.remote.controller.terminal.TerminalCommandBookStore
import com.obdavan.remote.controller.trust.PairedHost

class CommandBookAction(val command: String, val kind: Int) : Function1<Any?, Any?> {

    /**
     * This constructor gives kind 12, which no explicit branch matches, so such an instance always
     * takes the preferences branch.
     */
    constructor(store: PreferenceStore, command: String) : this(command, 12)

    /**
     * Kinds 0 to 7 and 11 all set the receiver's contentDescription to command and yield Unit.
     */
    override operator fun invoke(o: Any?): Any? = when (kind) {
        0 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        1 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        2 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        3 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        4 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        5 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        6 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        7 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        8 -> {
            // Move the command one place up in the snippet list.
            val terminalCommandBookData = o as TerminalCommandBookData
            val list = terminalCommandBookData.snippets.toMutableList()
            // For snippets [a, b, c] and command c, index is 2 and i is 1, so removing c and
            // reinserting it at 1 gives [a, c, b]. Command a gives i of -1, and a missing command
            // gives index -1, so both return null.
            val index = list.indexOf(command)
            val i = index - 1
            if (index < 0 || i < 0 || i >= list.size) {
                null

            } else {
                list.add(i, list.removeAt(index))
                terminalCommandBookData.copy(snippets = list)
            }
        }

        9 -> {
            val terminalCommandBookData = o as TerminalCommandBookData
            val snippets = terminalCommandBookData.snippets
            TerminalCommandBookStore.javaClass
            val s = TerminalCommandBookStore.filterCommand(command)
            // The filtered command is appended only when filterCommand returned a value, that
            // value isn't already listed and fewer than 24 snippets exist, so this branch never
            // grows the list past 24.
            if (s != null && !snippets.contains(s) && snippets.size < 24) {
                terminalCommandBookData.copy(snippets = snippets + s)
            } else {
                null
            }
        }

        10 -> {
            val pairedHost = o as PairedHost
            // Ownership is checked before trust, so a host owned by another account reports the
            // mismatch even when it is also revoked.
            if (pairedHost.ownerAccountId != command) {
                throw IllegalArgumentException("paired-host-account-mismatch")
            } else {
                if (pairedHost.trustState != "trusted" || pairedHost.revokedAt != null) {
                    throw IllegalArgumentException("paired-host-revoked")
                }

                // Only a host that passes both checks comes back, as a copy whose transports are
                // set to lan and relay.
                pairedHost.copy(allowedTransports = listOf("lan", "relay"))
            }
        }

        11 -> { val k = o as SemanticsPropertyReceiver
            k.contentDescription = command
        }

        else -> {
            val preferences = o as MutablePreferences
            val key = PreferenceStore.valueKey
            preferences[key] = command
            // The command is stored under valueKey before applyValue receives the same
            // preferences, and the branch then returns null.
            PreferenceStore.applyValue(preferences, command)
            null
        }
    }
}
