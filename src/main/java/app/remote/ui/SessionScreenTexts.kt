package app.remote.ui

import com.obdavan.remote.controller.R

/**
 * The texts that ContentLambda's subscription blocks read under SessionScreens: the section's title beside its
 * refresh button (kind 0) and the idle label of the refresh slot (kind 3). Both are guesses from those blocks:
 * "订阅" and the refresh text that kind 7 also shows.
 */
object SessionScreens {
    val sectionTitle: ActionItem = ResourceString(R.string.support_action_handler_0463)
    val actionLabel: LabelProvider = ResourceString(2131689848)
}
