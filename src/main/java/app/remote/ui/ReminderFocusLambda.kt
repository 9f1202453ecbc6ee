/*
 * invoke dispatches on variant and casts the five untyped slots differently in each branch, so
 * callers must supply the types that branch expects. Variants 0 and 1 return Unit, and the last
 * branch returns a Boolean. The meaning of suppressed depends on the branch: in variant 0 it
 * counts as an active connection focus, while in the others it blocks the refresh or the close.
 */
package app.remote.ui

import androidx.compose.runtime.MutableState
import app.remote.session.ControllerSourceInfo
import app.remote.session.MediaConnection
import app.session.RemoteSessionController
import com.obdavan.remote.controller.reminder.ReminderOpenNavigation
import com.obdavan.remote.controller.reminder.ReminderOpenNavigationPolicy
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * Effect bodies selected by [variant]: applying a reminder notice's focus once per revision,
 * refreshing the media panel, and closing a media connection whose device access was revoked.
 */
class ReminderFocusLambda(private val variant: Int, private val suppressed: Boolean, private val first: Any?, private val second: Any?, private val third: Any?, private val fourth: Any?, private val fifth: Any?) {
    operator fun invoke(): Any = when (variant) {
        0 -> {
            val selectedId = first as MutableState<String?>
            val consumed = second as MutableState<Long>
            val ui = third as MutableState<ControllerUiState>
            val notice = ui.value.reminderOpenNotice
            // A notice is handled only once per revision: with consumed at 3, revision 4 is
            // handled and consumed becomes 4, so a rerun with revision 4 does nothing.
            if (notice != null && notice.revision > consumed.value) {
                // This is recorded before the policy decides, so the revision counts as consumed
                // even when the result is not FOCUS_LIST.
                consumed.value = notice.revision
                val connectionFocused =
                    ui.value.liveSessionHostId != null ||
                        ui.value.connectionTargetId != null ||
                        suppressed
                val already = (fifth as MutableState<String?>).value != null
                if (ReminderOpenNavigationPolicy.decide(
                        notice.focusDeviceId,
                        connectionFocused,
                        already,
                        selectedId.value,
                    ) == ReminderOpenNavigation.FOCUS_LIST
                ) {
                    // Clears the current selection and hands the notice's device id to the fourth
                    // state, but only when the policy picks FOCUS_LIST.
                    selectedId.value = null
                    (fourth as MutableState<String?>).value = notice.focusDeviceId
                }
            }
            Unit
        }

        1 -> {
            if (!suppressed) MediaControllerPanel.refresh(first as SnapshotStateMap<*, *>, second as MediaPanelState, third as MutableState<*>, fourth as MutableState<*>, fifth as MutableIntState)
            Unit
        }

        else -> {
            val current = second as MediaConnection
            val mediaMessage = current.mediaMessage
            val checkedSource = third as ControllerSourceInfo
            if (current.isDeviceAccessRevoked(checkedSource) && !suppressed) {
                // Routed lanes close on revocation alone. Other lanes close only if the message is
                // still open, its generation equals fourth, and the JSON sourceId entry equals the
                // message's sourceId, so a missing entry never triggers a close.
                if (RemoteSessionController.isRoutedLane(first as String)) {
                    current.close()
                } else if (!mediaMessage.value.closed &&
                    mediaMessage.value.generation == fourth as Long? &&
                    (fifth as JsonObject)["sourceId"] == JsonPrimitive(mediaMessage.value.sourceId)
                ) {
                    current.close()
                }
            }
            // True when access is revoked and the connection's job has been cancelled.
            current.isDeviceAccessRevoked(third as ControllerSourceInfo) && (current.job?.isCancelled == true)
        }
    }
}
