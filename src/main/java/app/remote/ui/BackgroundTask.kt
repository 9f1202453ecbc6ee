/*
 * Runs one suspendable job picked by kind, casting the untyped payload to the type that job needs,
 * so a mismatched payload throws ClassCastException. Kinds 1, 2, 5 and 6 return their call's
 * result, others return Unit, and any kind above 6 refreshes a PreviewSession.
 */
package app.remote.ui

import android.content.Context
import account.AccountClient
import account.AccountServiceClient
import app.http.httpRequest
import app.net.ConnectionStatus
import app.net.PreviewSession
import app.prefs.PreferenceMigration
import app.prefs.deletePreferences
import app.evlabex.PublicSignalClient
import app.session.KernelChannel
import com.obdavan.remote.controller.reminder.ReminderPushRuntime
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.update

class BackgroundTask(
    private val kind: Int,
    private val payload: Any?,
) {
    suspend operator fun invoke(): Any? = when (kind) {
        0 -> {
            (payload as PublicSignalClient).setDeliveryPreference(true)
            Unit
        }
        1 -> (payload as AccountClient).let { httpRequest(it.config, "${it.baseUrl}/v1/account/qr-login/jwks") }
        2 -> (payload as AccountServiceClient).fetchDirectory()
        3 -> {
            ReminderPushRuntime.disable(payload as Context)
            Unit
        }
        4 -> (payload as PreferenceMigration).run {
            val editor = prefs.value.edit()
            // A null keys list clears every entry; otherwise only the listed keys are removed.
            keys?.forEach(editor::remove) ?: editor.clear()
            // Throwing here skips file deletion and key clearing, so the keys list stays intact
            // after a failed commit.
            if (!editor.commit()) throw IOException("Unable to delete migrated keys from SharedPreferences.")
            // The file is deleted only when no entries remain and both context and name are
            // non-null.
            if (prefs.value.all.isEmpty()) context?.let { name?.let(it::deletePreferences) }
            keys?.clear()
            Unit
        }
        5 -> (payload as TransferCoroutine).invoke()
        6 -> (payload as KernelChannel).outbox.join()
        else -> (payload as PreviewSession).let { owner ->
            owner.state.update { it.copy(busy = true, problem = null) }
            // Without a session the branch returns early and writes nothing more to state.
            val session = owner.acquireSession() ?: return@let
            // Cancellation is rethrown so the coroutine stops; other failures go to handleFailure.
            runCatching {
                // A disabled result empties the port list and records ConnectionStatus.DISABLED.
                session.listPorts().also { state ->
                    owner.state.update { if (state.enabled) it.copy(busy = false, ports = state.ports, problem = null) else it.copy(busy = false, ports = emptyList(), problem = ConnectionStatus.DISABLED) }
                }
            }.onFailure { if (it is CancellationException) throw it; owner.handleFailure(it) }
            Unit
        }
    }
}
