package app.remote.ui

import com.obdavan.remote.controller.MainActivity

/** The entry screen's actions on the activity, picked by kind. Kind 1 declines the consent: the app closes. */
class ActivityAction(
    private val activity: MainActivity,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            1 -> activity.finish()
            else -> throw IllegalArgumentException("ActivityAction kind $kind")
        }
    }
}
