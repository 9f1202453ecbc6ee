/*
 * Compose semantics block that looks up a string resource by id each time it runs and assigns it
 * as the accessibility content description.
 */
package app.remote.ui

import android.content.res.Resources
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription

/** Sets one of three fixed content descriptions, chosen by [underlying]. */
class SemanticsLabelSetter(resources: Resources, i: Int) : (SemanticsPropertyReceiver) -> Unit {
    private val mInput: Resources = resources
    val underlying: Int = i

    override fun invoke(receiver: SemanticsPropertyReceiver) {
        // Values 0 and 1 pick their own strings; any other value, negative included, falls to the
        // third.
        when (underlying) {
            0 -> receiver.contentDescription = mInput.getString(2131689782)
            1 -> receiver.contentDescription = mInput.getString(2131689808)
            else -> receiver.contentDescription = mInput.getString(2131690925)
        }
    }
}
