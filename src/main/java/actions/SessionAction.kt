package actions

import app.privacy.PrivacyAcknowledgementStore
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.R
import session.SessionController

/**
 * The entry screen's actions on the consent store, picked by kind. Kind 10 accepts the terms and privacy policy:
 * the privacy acknowledgement and the first-launch record are stored, and only then is the activity recreated,
 * so that it opens past the consent; else the overlay tells that saving failed. The result reports the outcome.
 * (TaskRunner kind 10 is the same action.)
 */
class SessionAction(
    private val session: SessionController,
    private val kind: Int,
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        10 -> {
            val recorded = PrivacyAcknowledgementStore(activity).acknowledge(true) && session.record()
            if (recorded) {
                activity.recreate()
            } else {
                activity.overlayState.show(activity.getString(R.string.reminder_notice_save_failed))
            }
            recorded
        }
        else -> throw IllegalArgumentException("SessionAction kind $kind")
    }
}
