/*
 * Sets an accessibility content description and works as a lambda for semantics blocks.
 */
package app.remote.ui

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class SemanticsUpdate(
    private val label: String,
    private val detail: String,
    private val suffix: String,
    private val appendDetail: Boolean,
) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Detail and suffix are joined with no separator, so any spacing must be inside those
        // strings.
        receiver.contentDescription = if (appendDetail) label + detail + suffix else label
    }
}
