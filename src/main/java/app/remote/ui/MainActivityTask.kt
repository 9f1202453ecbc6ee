/*
 * Runs one of four MainActivity actions chosen by kind. Kind 0 builds a VersionGate from a private
 * shared-preferences file, a new UpdatePolicy and the installed version. Kind 1 finishes the
 * activity and removes its task, and kind 2 starts an update check with a null argument; both
 * return Unit. Any other kind reports the activity fully drawn and returns null.
 */
package app.remote.ui

import android.content.Context
import app.storage.PreferenceStore
import app.update.UpdatePolicy
import app.update.VersionGate
import com.obdavan.remote.controller.MainActivity

class MainActivityTask(
    private val activity: MainActivity,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                return VersionGate(
                    PreferenceStore(
                        activity.applicationContext.applicationContext.getSharedPreferences(
                            "codow_release_update",
                            Context.MODE_PRIVATE
                        )
                    ),
                    UpdatePolicy(),
                    installedVersion = activity.installedVersion,
                )
            }
            1 -> {
                activity.finishAndRemoveTask()
                return Unit
            }
            2 -> {
                activity.updater.check(null)
                return Unit
            }
            else -> {
                activity.reportFullyDrawn()
                return null
            }
        }
    }
}
