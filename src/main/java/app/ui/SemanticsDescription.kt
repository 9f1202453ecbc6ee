/*
 * Sets an accessibility content description from a formatted string resource with arg inserted;
 * mode 0 uses one resource and any other mode uses a second one.
 */
package app.ui

import android.content.Context
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

class SemanticsDescription(
    val context: Context,
    val arg: String,
    val mode: Int
) : Function1<SemanticsPropertyReceiver, Unit> {
    override fun invoke(semantics: SemanticsPropertyReceiver) {
        when (mode) {
        0 -> {
            // arg fills the resource's format placeholder.
            val description = context.getString(2131690187, arg)
            semantics.contentDescription = (description)
        }
        else -> {
            val description = context.getString(2131690168, arg)
            semantics.contentDescription = (description)
        }
    }
    }
}
