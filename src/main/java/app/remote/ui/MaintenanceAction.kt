/*
 * Runs one maintenance task, chosen by an integer code, each time it is invoked. The tasks that
 * only launch or finish something return Unit, while the receipt check and the clearing task
 * return a Boolean. Code 2 clears the stored session record and the privacy receipt while holding
 * the receipt store's clearing lock.
 */
package app.remote.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import app.privacy.PrivacyAcknowledgementStore
import app.update.StoreLauncher
import session.SessionController

internal class MaintenanceAction(
    private val context: Context,
    private val action: Int,
) : () -> Any? {
    /**
     * Codes 0 to 3 each pick one task; any other value finishes the hosting activity, and does
     * nothing when no activity is found.
     */
    override fun invoke(): Any? = when (action) {
        0 -> {
            StoreLauncher.openStorePage(context, null)
            Unit
        }
        1 -> PrivacyAcknowledgementStore(context.applicationContext).hasValidReceipt()
        2 -> {
            val records = SessionController(context).preferences
            // commit writes synchronously, and the key is read back so that success means it is
            // really gone; any exception yields false.
            val recordCleared = runCatching {
                val editor = records.sharedPreferences.edit()
                editor.remove("record")
                editor.commit() && records.sharedPreferences.getString("record", null) == null
            }.getOrDefault(false)
            val receipts = PrivacyAcknowledgementStore(context)
            // The clearing flag stays true when the receipt could not be removed, and the result
            // is true only when both keys are gone.
            synchronized(receipts.clearing) {
                receipts.clearing.set(true)
                val receiptCleared = runCatching {
                    val editor = receipts.storage.prefs.edit()
                    editor.remove("receipt")
                    editor.commit() && receipts.storage.prefs.getString("receipt", null) == null
                }.getOrDefault(false)
                if (receiptCleared) {
                    receipts.clearing.set(false)
                }
                recordCleared && receiptCleared
            }
        }
        3 -> {
            // NEW_TASK is needed when the context is not an activity; a failed launch is
            // swallowed.
            val intent = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.packageName, null),
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            runCatching { context.startActivity(intent) }
            Unit
        }
        else -> {
            context.findActivity()?.finish()
            Unit
        }
    }
}

/** The activity this context is, or wraps; null when there is none. */
private tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
