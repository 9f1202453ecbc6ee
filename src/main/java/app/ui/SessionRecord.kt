/*
 * Builds a tab's accessibility description from its one-based position and name, then appends a
 * detail string when one is present and an exited note when the tab has exited.
 */
package app.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import app.terminal.TerminalTab

class SessionRecord(
    val context: Context,
    val index: Int,
    val name: String,
    val detail: String?,
    val tab: TerminalTab
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        val str = ""
        // Index 0 is announced as position 1.
        semantics.contentDescription = (context.getString(2131690203, index + 1, name) + (detail?.let {
                context.getString(2131690166, it)
            } ?: "") + if (tab.exited) context.getString(2131690179) else str
        )
    }
}
