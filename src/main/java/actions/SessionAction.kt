package actions

import app.controller.task.TaskRunner
import com.obdavan.remote.controller.MainActivity
import com.obdavan.remote.controller.R
import session.SessionController

/**
 * The entry screen's actions on the consent store, picked by kind. Kind 10 accepts the terms and privacy policy
 * through TaskRunner kind 10 (acknowledgement and first-launch record stored, then the activity recreated); when
 * that fails, the overlay tells that saving failed. The result reports the outcome.
 */
class SessionAction(
    private val session: SessionController,
    private val kind: Int,
    private val activity: MainActivity,
) : () -> Boolean {
    override fun invoke(): Boolean = when (kind) {
        10 -> {
            val recorded = TaskRunner(session, 10, activity).invoke() as Boolean
            if (!recorded) activity.overlayState.show(activity.getString(R.string.reminder_notice_save_failed))
            recorded
        }
        else -> throw IllegalArgumentException("SessionAction kind $kind")
    }
}
