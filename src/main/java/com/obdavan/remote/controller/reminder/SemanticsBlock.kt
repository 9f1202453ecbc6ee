package com.obdavan.remote.controller.reminder

import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion

/** The names RemoteDrawerContent and ControllerLayoutContent give the same semantics blocks. */
typealias ReminderLambdas = SemanticsBlock
typealias ReminderActions = SemanticsBlock

/**
 * The semantics blocks the screens remember once and pass to `Modifier.semantics`, chosen by [kind]:
 * 9 and 29 mark a title as a heading; 10 and 15 make a status line a polite live region; 12 makes an
 * error line an assertive live region.
 * What each kind sets is a guess from where its callers put it (a title, a status line, an error line).
 */
class SemanticsBlock(val kind: Int) : (SemanticsPropertyReceiver) -> Unit {
    override fun invoke(receiver: SemanticsPropertyReceiver) {
        when (kind) {
            9, 29 -> receiver.heading()
            12 -> receiver.liveRegion = LiveRegionMode.Assertive
            else -> receiver.liveRegion = LiveRegionMode.Polite
        }
    }
}
